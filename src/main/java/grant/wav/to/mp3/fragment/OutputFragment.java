/*
 * Shows the user's finished conversions, read from the media database, alongside the state of the
 * current and queued conversion requests. onCreateView inflates the layout and fills the
 * conversions list (reloadConversions) and the queue list (setRequestList). It then wires the
 * cancel button and calls resume, which decides from FFmpegKit's session records whether the
 * request bar shows. While the fragment is resumed, request_receiver turns each
 * "request.broadcast" intent into progress text, queue updates and list refreshes. The cancel
 * button sends BROADCAST_CANCEL_CONVERSION carrying the EXECUTION_ID taken from the latest WORKING
 * broadcast. The receiver and helpers share the view, adapter and db fields, so they depend on
 * onCreateView having run first.
 */
package grant.wav.to.mp3.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.adapter.ConversionsAdapter;
import grant.wav.to.mp3.adapter.WavRequestListAdapter;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.RequestInfo;
import grant.wav.to.mp3.core.RequestManager;
import grant.wav.to.mp3.core.RequestService;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.model.Media;
import grant.wav.to.mp3.utility.DeviceInfo;

import java.util.ArrayList;

public class OutputFragment extends Fragment {
    public static final String RESUME = "resume";
    /**
     * Action of the intent broadcast() sends to ask for the running conversion to stop;
     * BROADCAST_EXECUTION_ID is the extra key that carries which execution to stop.
     */
    public static final String BROADCAST_CANCEL_CONVERSION = "BROADCAST_CANCEL_CONVERSION";
    public static final String BROADCAST_EXECUTION_ID = "BROADCAST_EXECUTION_ID";

    Typeface tf;
    MediaDB db = null;
    ArrayList<Media> medias = null;
    private RecyclerView rv = null;
    private RecyclerView request_list = null;
    View view;
    WavRequestListAdapter requestListAdapter = null;
    ConversionsAdapter adapter = null;
    /**
     * Stays -1 until a WORKING broadcast supplies an ID, and falls back to -1 when that extra is
     * missing; broadcast() sends whatever value is current.
     */
    long EXECUTION_ID = -1;

    /**
     * Handles "request.broadcast" intents. The "WORKING" extra picks the branch. The receiver is
     * registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver request_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("request.broadcast")) {
                // valueOf throws if the "WORKING" extra is null or not the name of a STATUS
                // constant, so senders must always include it.
                RequestService.STATUS status = RequestService.STATUS.valueOf(intent.getStringExtra("WORKING"));
                if (status == RequestService.STATUS.WORKING) {
                    if (view != null){
                        view.findViewById(R.id.request_bar).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
                        updateRequestList();
                    }
                    String fileName = intent.getStringExtra("BROADCAST_FILE_NAME");
                    String request_type = intent.getStringExtra("BROADCAST_REQUEST_TYPE");
                    // Recorded on every WORKING broadcast so a later cancel click targets the
                    // execution that is reporting progress now.
                    EXECUTION_ID = intent.getLongExtra("BROADCAST_EXECUTION_ID",-1);
                    int progress = intent.getIntExtra("BROADCAST_PROGRESS", 0);
                    // Clamps progress into 0..100, e.g. 130 becomes 100 and -5 becomes 0, so the
                    // label and bar never show out-of-range values.
                    progress = (progress > 100) ? 100: progress;
                    progress = (progress < 0) ? 0: progress;

                    if (view != null) {
                        String request_type_string = "";
                        if (request_type != null && !request_type.isEmpty()) {
                            // A name that is not a TYPE constant throws here; a type other than
                            // CONVERT, CUT or JOIN leaves the label empty.
                            RequestInfo.TYPE type = RequestInfo.TYPE.valueOf(request_type);
                            if (type != null) {
                                if (type == RequestInfo.TYPE.CONVERT)
                                    request_type_string = MainActivityContext.instance().activity.getString(R.string.prompt_converting);
                                if (type == RequestInfo.TYPE.CUT)
                                    request_type_string = MainActivityContext.instance().activity.getString(R.string.prompt_cut);
                                if (type == RequestInfo.TYPE.JOIN)
                                    request_type_string = MainActivityContext.instance().activity.getString(R.string.prompt_join);
                            }
                        }
                        ((TextView) view.findViewById(R.id.request_info)).setText(fileName + "\n" + request_type_string + " (" + progress + "%)");
                        // The info line is the file name, a newline, then the label with the
                        // percentage, e.g. "a.wav", newline, label + " (42%)".
                        if (progress <= 100)
                            ((ProgressBar) view.findViewById(R.id.request_progress)).setProgress(progress);
                    }
                }
                // UPDATE_LIST only refreshes the conversions list and leaves the request bar as it
                // is.
                if (status == RequestService.STATUS.UPDATE_LIST) {
                    if (adapter != null)
                        updateConversions();
                }
                // FINISHED reports one completed item but keeps the request bar visible; the toast
                // is skipped when the activity is already destroyed.
                if (status == RequestService.STATUS.FINISHED) {
                    if (!DeviceInfo.isActivityDestroyed(MainActivityContext.instance().activity))
                        Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_conversion_complete),Toast.LENGTH_SHORT).show();
                    if (adapter != null)
                        updateConversions();
                }
                // END is the status that hides the bar after normal completion, and it is also the
                // only one that can trigger the rating prompt.
                if (status == RequestService.STATUS.END) {
                    if (view != null)
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    if (adapter != null)
                        updateConversions();
                    // Asks for a rating once the list holds at least five distinct files; the
                    // adapter's count includes its hidden trailing row.
                    if (adapter.getItemCount() - 1 >= 5)
                        MainActivityContext.instance().activity.showRating();
                }
                // FAILED and CANCELLED both hide the bar and refresh the list, differing only in
                // the toast text.
                if (status == RequestService.STATUS.FAILED) {
                    if (!DeviceInfo.isActivityDestroyed(MainActivityContext.instance().activity))
                        Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_conversion_failed),Toast.LENGTH_SHORT).show();
                    if (view != null)
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    if (adapter != null)
                        updateConversions();
                }
                if (status == RequestService.STATUS.CANCELLED) {
                    if (!DeviceInfo.isActivityDestroyed(MainActivityContext.instance().activity))
                        Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_conversion_cancelled),Toast.LENGTH_SHORT).show();
                    if (view != null)
                        view.findViewById(R.id.request_bar).setVisibility(View.GONE);
                    if (adapter != null)
                        updateConversions();
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because the receiver, the delayed runnables and the
        // update helpers all look up child views through it.
        view = inflater.inflate(R.layout.fragment_output, container, false);
        db = new MediaDB(MainActivityContext.instance().activity);
        tf = Typeface.createFromAsset(MainActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
        // rv must be configured before reloadConversions, which attaches the adapter to it.
        rv = view.findViewById(R.id.rv);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(MainActivityContext.instance().activity);
        rv.setLayoutManager(llm);
        rv.setHasFixedSize(true);
        reloadConversions();
        setRequestList();

        final ImageView cancel_request = view.findViewById(R.id.cancel_request);
        cancel_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Inside this listener, view is the clicked button, not the fragment's root view.
                // The button is hidden, then restored 50 ms later on the posting thread's looper
                // just before the cancel is sent.
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        broadcast();
                    }
                }, 50);
            }
        });
        // Sets the initial request-bar visibility before any broadcast arrives.
        resume();
        return view;
    }

    /**
     * Sizes the queue list to 20% of the screen height and attaches an adapter holding the current
     * user requests. batch_holder is hidden when there are none; otherwise the queue label shows
     * the count in parentheses, e.g. " (3)" for three requests.
     */
    private void setRequestList() {
        request_list = view.findViewById(R.id.request_list);
        RecyclerView.LayoutManager llm = new LinearLayoutManager(MainActivityContext.instance().activity);
        request_list.setLayoutManager(llm);
        request_list.setHasFixedSize(true);
        setRequestListSize(20);

        ArrayList<RequestInfo> user_requests = RequestManager.getUserRequests(MainActivityContext.instance().activity);
        requestListAdapter = new WavRequestListAdapter(OutputFragment.this, user_requests);
        request_list.setAdapter(requestListAdapter);
        if (user_requests.size() <= 0)
            view.findViewById(R.id.batch_holder).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.batch_holder).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.queue_info)).setText(MainActivityContext.instance().activity.getString(R.string.queue) + " (" + user_requests.size() + ")");
        }
    }

    /**
     * Same visibility and label rules as setRequestList, but it reuses the existing adapter. It
     * dereferences view without a check, so it needs onCreateView to have run.
     */
    public void updateRequestList() {
        ArrayList<RequestInfo> user_requests = RequestManager.getUserRequests(MainActivityContext.instance().activity);
        if (requestListAdapter != null) {
            requestListAdapter.setFiles(user_requests);
            requestListAdapter.notifyDataSetChanged();
        }
        if (user_requests.size() <= 0)
            view.findViewById(R.id.batch_holder).setVisibility(View.GONE);
        else {
            view.findViewById(R.id.batch_holder).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.queue_info)).setText(MainActivityContext.instance().activity.getString(R.string.queue) + " (" + user_requests.size() + ")");
        }
    }

    /**
     * Sends the cancel request for EXECUTION_ID, which may still be -1. After one second it makes
     * the root view visible and lets resume recompute the request bar from FFmpegKit's sessions.
     */
    private void broadcast () {
        Intent cancel_broadcast = new Intent();
        cancel_broadcast.setAction(BROADCAST_CANCEL_CONVERSION);
        cancel_broadcast.putExtra(BROADCAST_EXECUTION_ID,EXECUTION_ID);
        MainActivityContext.instance().activity.sendBroadcast(cancel_broadcast);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                resume();
            }
        }, 1000);
    }

    /**
     * Redraws the current rows without rereading the database; adapter exists only after
     * onCreateView.
     */
    public void refreshList(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Rereads the database, passes the list through FileHelper.reverseMediaList and
     * removeDuplicates, and swaps the result into the existing adapter. The empty-list prompt is
     * visible only when nothing remains.
     */
    public void updateConversions(){
        medias = db.getMedias();
        ArrayList<Media> out =  removeDuplicates(FileHelper.reverseMediaList(MainActivityContext.instance().activity,medias));
        adapter.setMedias(out);
        adapter.notifyDataSetChanged();
        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        if (out.size() >= 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
    }

    /**
     * Same pipeline as updateConversions, but it builds a fresh ConversionsAdapter and attaches it
     * to rv. This is the step that creates adapter, which updateConversions and refreshList rely
     * on.
     */
    public void reloadConversions(){
        medias = db.getMedias();
        ArrayList<Media> out =  removeDuplicates(FileHelper.reverseMediaList(MainActivityContext.instance().activity,medias));
        adapter = new ConversionsAdapter(OutputFragment.this, out);
        rv.setAdapter(adapter);
        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        if (out.size() >= 1)
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        else
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the first item for each MEDIA_FILE_PATH and preserves order, e.g. paths a, b, a yield
     * a, b. The ArrayList lookup makes this quadratic in list size, and an empty input returns an
     * empty list.
     */
    private ArrayList<Media> removeDuplicates(ArrayList<Media> mediaList) {
        ArrayList<String> media_item_paths = new ArrayList<>();
        ArrayList<Media> unique = new ArrayList<>();
        for (Media media: mediaList){
            if (!media_item_paths.contains(media.MEDIA_FILE_PATH)){
                unique.add(media);
                media_item_paths.add(media.MEDIA_FILE_PATH);
            }
        }
        return unique;
    }

    public void resume() {
        // The bar shows only when both a last session and a last completed session exist and their
        // IDs differ, meaning a newer session has not completed. If no session has ever completed,
        // the bar stays hidden even while one runs.
        if (FFmpegKitConfig.getLastSession() != null && FFmpegKitConfig.getLastCompletedSession() != null){
            if (FFmpegKitConfig.getLastSession().getSessionId() != FFmpegKitConfig.getLastCompletedSession().getSessionId()){
                view.findViewById(R.id.request_bar).setVisibility(View.VISIBLE);
                view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.request_bar).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.request_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Height is integer pixels, e.g. a 2000-pixel-high display at 20 gives 400. The existing
     * LayoutParams object is changed in place.
     */
    private void setRequestListSize(int percentage) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MainActivityContext.instance().activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int window_height = displayMetrics.heightPixels;
        int reqListHeight = (window_height*percentage)/100;
        ViewGroup.LayoutParams layoutParams = request_list.getLayoutParams();
        layoutParams.height = reqListHeight;
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered, e.g. when onPause runs
        // without a matching registration; the exception is only printed.
        try {
            MainActivityContext.instance().activity.unregisterReceiver(request_receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads so that conversions finished while the fragment was paused appear, then shows
        // the request bar in place of the empty-list prompt while a session still runs.
        reloadConversions();
        resume();
        // Registered last, after both refreshes, and paired with the unregister in onPause, so
        // broadcasts are handled only while the fragment is resumed.
        MainActivityContext.instance().activity.registerReceiver(request_receiver, new IntentFilter("request.broadcast"));
    }

}
