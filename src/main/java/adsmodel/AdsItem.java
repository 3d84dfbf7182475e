package adsmodel;

/**
 * One house ad as read by AdsLoader from assets/ads/ads.json. backgroundColor is a colour string
 * for AppUtils.parseColor (empty for none); url is what the open button opens.
 */
public class AdsItem {
    public String name = "";
    public String description = "";
    public String buttonText = "";
    public String imageName = "";
    public String backgroundColor = "";
    public String url = "";
    public boolean closable = false;
    public int countDownSeconds = 0;
}
