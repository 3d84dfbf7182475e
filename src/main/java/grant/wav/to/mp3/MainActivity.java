/*
 * Runs the app's main screen: a three-page pager holding a MenuFragment, a DirectoryFragment and
 * an OutputFragment, with a toolbar whose options menu and title follow the selected tab and the
 * number of files in the shared FileList selection. Tab changes, selection changes and menu
 * actions all lead to updateListMode. It sets selection_mode, recolours the action bar, shows the
 * matching convert, cut and join buttons and calls invalidateOptionsMenu, so onCreateOptionsMenu
 * rebuilds the menu from tab_position and selection_mode. When started with a VIEW or SEND intent,
 * it asks for storage access, checks that the incoming URI names a .wav file and offers convert,
 * cut or join on that one file. Fragment references come from the pager adapter, and the lifecycle
 * callbacks are forwarded to the Revenue helper.
 */
package grant.wav.to.mp3;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import grant.wav.to.mp3.adapter.WavListAdapter;
import grant.wav.to.mp3.cache.Checks;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.core.RequestManager;
import grant.wav.to.mp3.file.FileFinder;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.fragment.DirectoryFragment;
import grant.wav.to.mp3.fragment.MenuFragment;
import grant.wav.to.mp3.fragment.OutputFragment;
import grant.wav.to.mp3.fragment.WavListFragment;
import grant.wav.to.mp3.menubar.MenuManager;
import grant.wav.to.mp3.rating.AppRater;
import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.slidingtab.SlidingTabLayout;
import grant.wav.to.mp3.utility.DeleteUtility;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.Language;
import grant.wav.to.mp3.utility.MenuOptions;
import grant.wav.to.mp3.utility.RenameUtility;
import grant.wav.to.mp3.utility.UriToFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("WeakerAccess,unused")
public class MainActivity extends AppCompatActivity
{
    /**
     * Static and overwritten in each onCreate, so it refers to the fragment manager of the most
     * recently created instance.
     */
    public static FragmentManager fragmentManager;
    public MenuItem myActionMenuItem;
    public FileFolderPicker picker;
    /**
     * Extensions an incoming file name must end with, after a dot, to be accepted. The name is
     * lower-cased before the check and these entries are not, so "Song.WAV" passes as "song.wav"
     * ends with ".wav".
     */
    protected static final String[] FILE_EXTENSIONS = new String[]{"wav"};
    MyPagerAdapter adapter;
    private ViewPager pager;
    private SlidingTabLayout tabs;
    public SearchView searchView;
    private WavListFragment fileListFragment;
    private DirectoryFragment directoryFragment;
    private OutputFragment conversionsFragment;
    private MenuFragment menuFragment;
    /**
     * Index of the selected tab, 0, 1 or 2, as set by onPageSelected. It starts at 0 to match the
     * pager's first page, and only tab 1 gets the selection title and the cancel and select-all
     * items.
     */
    int tab_position = 0;
    /**
     * Last search text typed or submitted. It survives menu rebuilds so onCreateOptionsMenu can
     * reopen the search view with it; an empty string means there is nothing to restore.
     */
    String query = "";
    /**
     * True while at least one file is selected on tab 1. It is set by updateListMode and
     * clearSelection and read by onCreateOptionsMenu to swap the normal items for cancel and
     * select-all.
     */
    boolean selection_mode = false;
    MenuManager mm = null;
    /**
     * Assigned in createProcessors during onCreate, before any button handler or uriOptions choice
     * calls convertDialog on it.
     */
    ConvertProcessor cp = null;
    RenameUtility ru = null;
    DeleteUtility du = null;
    /**
     * Assigned near the end of onCreate; the lifecycle and menu methods check it for null before
     * forwarding to it.
     */
    Revenue revenue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Publishes this instance through MainActivityContext. uriOptions builds its dialog from
        // that reference, so it has to be set before any incoming intent is handled.
        MainActivityContext.instance().activity = this;
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_main);
        picker = new FileFolderPicker(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pager = findViewById(R.id.pager);
        // The fragment fields are assigned only when MyPagerAdapter hands the pager a page. Until
        // the pager asks for one they stay null, which is why every use below checks for null.
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setKeepScreenOn(true);
        tabs = findViewById(R.id.tab);
        tabs.setDistributeEvenly(true);
        tabs.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.base));
        tabs.setViewPager(pager);
        // Page changes are reported through the sliding tab strip's listener. Each one records
        // tab_position, rebuilds the options menu and reapplies the list mode, which only acts on
        // tab 1.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(final int position)
            {
                tab_position = position;
                invalidateOptionsMenu();
                // Tabs 0 and 2 hide menu_holder outright. On tab 1, updateListMode decides its
                // visibility from the selection count.
                if(position == 0)
                {
                    showMenu(false);
                    updateListMode();
                }
                else if(position == 1)
                {
                    if(fileListFragment != null) fileListFragment.resume();
                    if(directoryFragment != null) directoryFragment.resume();
                    updateListMode();
                }
                else if(position == 2)
                {
                    if(conversionsFragment != null) conversionsFragment.resume();
                    showMenu(false);
                    updateListMode();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        LinearLayout cutter_holder = findViewById(R.id.cutter_holder);
        cutter_holder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The tapped button disappears for 50 ms and becomes visible again just before the
                // next activity starts, so each tap gives a brief visible flash.
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.VISIBLE);
                        startActivity(new Intent(MainActivity.this, CutterActivity.class));
                    }
                }, 50);
            }
        });
        LinearLayout join_holder = findViewById(R.id.join_holder);
        join_holder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.VISIBLE);
                        startActivity(new Intent(MainActivity.this, MergerActivity.class));
                    }
                }, 50);
            }
        });
        LinearLayout convert_holder = findViewById(R.id.convert_holder);
        convert_holder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.setVisibility(View.VISIBLE);
                        // Converts the selection as the list adapter holds it (ADAPTER), unlike
                        // the single opened file in uriOptions, which uses CLICK.
                        cp.convertDialog(ConvertProcessor.FILE_SELECTION.ADAPTER);
                    }
                }, 50);
            }
        });
        // Creates cp, ru and du before the pending-request check and before any button can be
        // tapped.
        createProcessors();
        handlePendingRequests();
        Intent intent = getIntent();
        // Only VIEW and SEND intents bring a file to open; other launches skip the storage-access
        // request.
        if(intent != null && intent.getAction() != null)
        {
            if(intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_SEND))
            {
                requestStorageAccessToProcessUri();
            }
        }
        // The RequestServiceChannel extra switches straight to page 2. If conversionsFragment is
        // still null, openConversions only changes the page.
        if(getIntent()!= null && getIntent().hasExtra("RequestServiceChannel")) openConversions();
        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initializeAdMobSDK(true);
        revenue.initialize();
        // The ad space is hidden once Revenue has been set up with it.
        findViewById(R.id.ad_space).setVisibility(View.GONE);
    }

    /**
     * Defers reading the incoming URI until StorageAccess reports a result. On a refused request
     * nothing is read and the activity stays on its normal tabs.
     */
    private void requestStorageAccessToProcessUri()
    {
        StorageAccess.requestStorageAccess(this, new StorageAccess.OnStorageAccessListener()
        {
            @Override
            public void onStorageAccessResult(boolean result)
            {
                if(result)
                {
                    // Legacy devices get a local copy made by UriToFile and pass its path on.
                    // Newer devices pass the content URI string itself, so there the file must
                    // also be readable: DocumentFile.canRead() says so, or the resolver opens it.
                    if(DeviceInfo.isLegacyDevice())
                    {
                        processUriLegacy();
                    }
                    else
                    {
                        processUri();
                    }
                }
            }
        });
    }

    /**
     * Handles the incoming file on legacy devices. It takes the URI from ClipData when present and
     * from getData otherwise, checks that the file exists and ends in .wav, copies it to a local
     * path with UriToFile and offers the actions on that path. Every failed check finishes the
     * activity.
     */
    private void processUriLegacy()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            Uri uri = null;
            // When ClipData is present, getData is not consulted at all.
            if(intent.getClipData() == null)
            {
                uri = intent.getData();
            }
            else
            {
                ClipData clipdata = intent.getClipData();
                if(clipdata != null)
                {
                    // With several clip items the loop keeps overwriting uri, so the last item
                    // with a non-null Item wins. For items A then B, only B is processed.
                    for(int i = 0; i < clipdata.getItemCount(); i++)
                    {
                        ClipData.Item item = clipdata.getItemAt(i);
                        if(item != null)
                        {
                            uri = item.getUri();
                        }
                    }
                }
            }
            if(uri != null)
            {
                // A file:// URI, as older file managers send it, is read as the file that it names.
                DocumentFile file = "file".equals(uri.getScheme()) ? DocumentFile.fromFile(new File(uri.getPath())) : DocumentFile.fromSingleUri(this, uri);
                if(file != null)
                {
                    if(file.exists())
                    {
                        String file_name = file.getName();
                        if(file_name != null)
                        {
                            boolean extension_passed = false;
                            for(int n = 0; n < FILE_EXTENSIONS.length; n++)
                            {
                                if(file_name.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[n]))
                                {
                                    extension_passed = true;
                                    break;
                                }
                            }
                            if(extension_passed)
                            {
                                // The dialog receives the path of the local copy, not the URI, so
                                // the chosen action works on a plain file.
                                String copied_file = UriToFile.copy(this, uri, file_name);
                                uriOptions(copied_file);
                                // Removes the handled data URI from the activity's intent once the
                                // dialog has been shown.
                                intent.setData(null);
                            }
                            else
                            {
                                // A name without the .wav ending closes the activity instead of
                                // showing the dialog.
                                finish();
                            }
                        }
                        else
                        {
                            finish();
                        }
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * Handles the incoming file on newer devices. The checks match processUriLegacy, but the URI
     * is always wrapped with fromSingleUri, it must also be readable, and the URI string itself is
     * handed on without a local copy.
     */
    private void processUri()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            Uri uri = null;
            if(intent.getClipData() == null)
            {
                uri = intent.getData();
            }
            else
            {
                ClipData clipdata = intent.getClipData();
                if(clipdata != null)
                {
                    for(int i = 0; i < clipdata.getItemCount(); i++)
                    {
                        ClipData.Item item = clipdata.getItemAt(i);
                        if(item != null)
                        {
                            uri = item.getUri();
                        }
                    }
                }
            }
            if(uri != null)
            {
                DocumentFile file = DocumentFile.fromSingleUri(this, uri);
                if(file != null)
                {
                    if(file.exists())
                    {
                        // canOpen is only tried when canRead is false, so a stream is opened only
                        // in that case.
                        if(file.canRead() || canOpen(uri))
                        {
                            String file_name = file.getName();
                            if(file_name != null)
                            {
                                boolean extension_passed = false;
                                for(int n = 0; n < FILE_EXTENSIONS.length; n++)
                                {
                                    if(file_name.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[n]))
                                    {
                                        extension_passed = true;
                                        break;
                                    }
                                }
                                if(extension_passed)
                                {
                                    uriOptions(uri.toString());
                                    intent.setData(null);
                                }
                                else
                                {
                                    finish();
                                }
                            }
                            else
                            {
                                finish();
                            }
                        }
                        else
                        {
                            finish();
                        }
                    }
                    else
                    {
                        finish();
                    }
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
    }

    /** Whether the content resolver opens the URI for reading, as it does a FileProvider's. */
    private boolean canOpen(Uri uri)
    {
        // try-with-resources closes the stream straight away. A null stream, or any exception such
        // as a SecurityException or FileNotFoundException, yields false.
        try(InputStream in = getContentResolver().openInputStream(uri))
        {
            return in != null;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Shows a chooser of convert, cut and join for one file. Positions 0, 1 and 2 in values match
     * the switch cases, so the array and the cases have to change together.
     */
    private void uriOptions(final String selected_file_path)
    {
        AlertDialog dialog;
        String[] values = new String[]{getString(R.string.convert_1),getString(R.string.cut),getString(R.string.join)};
        // Uses the activity stored in MainActivityContext, which onCreate set to this instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityContext.instance().activity);
        builder.setItems(values, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, final int which)
            {
                // Each choice acts on the opened file alone.
                FileList.instance().selected_files.clear();
                // which is the index of the tapped row in values. The Cancel button goes to its
                // own listener and never reaches this switch.
                switch(which)
                {
                    case 0:
                        {
                            FileList.instance().selected_files.add(selected_file_path);
                            // Goes through the same ConvertProcessor dialog as the convert button,
                            // but with CLICK instead of ADAPTER as the selection source.
                            convert(ConvertProcessor.FILE_SELECTION.CLICK);
                            break;
                        }
                    case 1:
                        {
                            FileList.instance().selected_files.add(selected_file_path);
                            // The intent carries no extras. The only state prepared for it is the
                            // one-entry selection in FileList.
                            Intent cutter_intent = new Intent(MainActivity.this, CutterActivity.class);
                            startActivity(cutter_intent);
                            break;
                        }
                    case 2:
                        {
                            FileList.instance().selected_files.add(selected_file_path);
                            Intent join_intent = new Intent(MainActivity.this, MergerActivity.class);
                            startActivity(join_intent);
                            break;
                        }
                }
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older versions fall back to
        // isFinishing. Showing a dialog on a destroyed activity fails with a window error.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if(!isDestroyed())
            {
                dialog.show();
            }
        }
        else
        {
            if(!isFinishing())
            {
                dialog.show();
            }
        }
    }

    /**
     * Starts the stored user requests when RequestManager reports at least one; an empty list
     * starts nothing.
     */
    private void handlePendingRequests()
    {
        if(RequestManager.getUserRequests(this).size() > 0)
        {
            RequestManager.startRequest(this);
        }
    }

    /**
     * Rebuilds the directory data with FileFinder, asks the fragments that exist to reload, then
     * reapplies the selection state.
     */
    public void refreshFileList()
    {
        FileFinder.generateDirectoryData(this);
        if(fileListFragment != null) fileListFragment.resume();
        if(directoryFragment != null) directoryFragment.resume();
        updateListMode();
    }

    AppRater app_rater = null;
    /**
     * Builds the rater only once; later calls do nothing because app_rater is then non-null. It is
     * configured for at least one day and two launches.
     */
    public void showRating()
    {
        if(app_rater == null)
        {
            app_rater = new AppRater(this).setMinDays(1)
                    .setMinLaunches(2)
                    .setAppTitle(getString(R.string.app_name).toLowerCase(Locale.getDefault()))
                    .init();
        }
    }

    public void convert(ConvertProcessor.FILE_SELECTION file_selection)
    {
        cp.convertDialog(file_selection);
    }

    /**
     * Both steps are guarded, so calling it before the fragment or the pager exists only does the
     * parts that are possible.
     */
    public void openConversions()
    {
        if(conversionsFragment != null)
        {
            conversionsFragment.resume();
        }
        if(pager != null)
        {
            pager.setCurrentItem(2);
        }
    }

    /**
     * Applies the selection state only on tab 1; other tabs return at once. With 3 selected files
     * it sets selection_mode, uses the selection colour and shows "3 files selected"; with 1 it
     * shows "1 file selected"; with 0 it restores the primary colour and the app name.
     */
    public void updateListMode()
    {
        if(tab_position != 1)
        {
            return;
        }
        int length = FileList.instance().selected_files.size();
        updateMenu(length);
        if(length > 0)
        {
            selection_mode = true;
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#5a0441"));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setTitle((length == 1 ? (length + " file selected") : (length + " files selected")));
        }
        else
        {
            selection_mode = false;
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        // Rebuilds the options menu so its items follow the new selection_mode.
        invalidateOptionsMenu();
        if(fileListFragment != null)
        {
            fileListFragment.resume();
        }
        if(directoryFragment != null)
        {
            directoryFragment.resume();
        }
    }

    /**
     * Maps the selection count to the bottom controls. 0 hides menu_holder and convert; 1 shows
     * convert and cut; 2 or more show convert and join. With 0, cut and join keep their last
     * visibility, but their bar is hidden.
     */
    private void updateMenu(int selected)
    {
        if(selected == 0)
        {
            showMenu(false);
        }
        else
        {
            showMenu(true);
        }
        if(selected > 0)
        {
            showConvertButton(true);
        }
        else
        {
            showConvertButton(false);
        }
        if(selected == 1)
        {
            showJoinButton(false);
            showCutterButton(true);
        }
        else if(selected > 1)
        {
            showJoinButton(true);
            showCutterButton(false);
        }
    }

    /**
     * Resets the bar and empties selected_files. The closing updateListMode then sees 0 and, on
     * tab 1, repeats the reset and also hides the bottom controls.
     */
    private void clearSelection()
    {
        selection_mode = false;
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setTitle(getString(R.string.app_name));
        invalidateOptionsMenu();
        FileList.instance().selected_files.clear();
        if(fileListFragment != null)
        {
            fileListFragment.updateSelection();
        }
        if(directoryFragment != null)
        {
            directoryFragment.updateSelection();
        }
        updateListMode();
    }

    /**
     * Replaces the selection with every name in FileList.file_list that is neither null nor empty.
     */
    private void selectAll()
    {
        FileList.instance().selected_files.clear();
        ArrayList<String> arrayList = new ArrayList<>();
        for(String name : FileList.instance().file_list)
        {
            if(name != null && !name.isEmpty())
            {
                arrayList.add(name);
            }
        }
        for(int i = 0; i < arrayList.size(); i++)
        {
            String file = arrayList.get(i);
            if(!WavListAdapter.isSelected(file))
            {
                FileList.instance().selected_files.add(file);
            }

        }
        if(fileListFragment != null)
        {
            fileListFragment.updateSelection();
        }
        if(directoryFragment != null)
        {
            directoryFragment.updateSelection();
        }
        // Sets a plural title first. updateListMode then replaces it on tab 1, giving "1 file
        // selected" when only one name was added.
        getSupportActionBar().setTitle(FileList.instance().selected_files.size() + " files selected");
        updateListMode();
    }

    public boolean getSelectionMode()
    {
        return selection_mode;
    }

    /**
     * Each helper gets this activity both as its constructor context and through setHomeActivity.
     */
    private void createProcessors()
    {
        cp = new ConvertProcessor(this);
        cp.setHomeActivity(this);
        ru = new RenameUtility(this);
        ru.setHomeActivity(this);
        du = new DeleteUtility(this);
        du.setHomeActivity(this);
    }

    public void refresh()
    {
        if(directoryFragment != null)
        {
            directoryFragment.refresh();
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu, inflating the menu from scratch. Visibility is
     * set by selection_mode first, then narrowed by tab, then by the directory fragment's mode,
     * then adjusted by revenue.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        if(selection_mode)
        {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.remove_ads).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_rate_us).setVisible(false);
            menu.findItem(R.id.action_more_apps).setVisible(false);
            menu.findItem(R.id.action_privacy_policy).setVisible(false);
            menu.findItem(R.id.action_exit).setVisible(false);
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_language).setVisible(false);
            menu.findItem(R.id.action_contact_us).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_select_all).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_refresh).setVisible(true);
            menu.findItem(R.id.remove_ads).setVisible(true);
            menu.findItem(R.id.action_share).setVisible(true);
            menu.findItem(R.id.action_rate_us).setVisible(true);
            menu.findItem(R.id.action_more_apps).setVisible(true);
            menu.findItem(R.id.action_privacy_policy).setVisible(true);
            menu.findItem(R.id.action_exit).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            menu.findItem(R.id.action_language).setVisible(true);
            menu.findItem(R.id.action_contact_us).setVisible(true);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_select_all).setVisible(false);
        }
        // On tabs 0 and 2, filter, search and refresh are hidden whatever selection_mode says.
        if(tab_position == 0 || tab_position == 2)
        {
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }
        // Cancel and select-all belong to tab 1 alone, so a selection left over after switching
        // tabs does not show them elsewhere.
        if(tab_position != 1)
        {
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_select_all).setVisible(false);
        }
        // While the directory fragment is not in list mode, filter and search are hidden as well.
        if(tab_position == 1 && directoryFragment != null && !directoryFragment.isListMode())
        {
            menu.findItem(R.id.action_filter).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        // After the visibility rules above, which would show remove_ads again once it is bought.
        if(revenue != null)
        {
            revenue.manageMenuList(menu);
        }
        if(tab_position == 0)
        {
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }
        else if(tab_position == 1)
        {
            // In selection mode, the count title set by updateListMode is kept.
            if(!selection_mode)
            {
                if(getSupportActionBar() != null)
                {
                    getSupportActionBar().setTitle("");
                }
            }
        }
        else
        {
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle("");
            }
        }
        // The search item and its view are fetched again on each rebuild, so both listeners are
        // attached anew every time.
        myActionMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // Closing collapses the search item and runs the search again with the stored
                // query, which is not cleared here.
                myActionMenuItem.collapseActionView();
                if(directoryFragment != null)
                {
                    directoryFragment.search(query);
                }
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String queryText)
            {
                query = queryText;
                if(directoryFragment != null)
                {
                    directoryFragment.search(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing only stores the text; the directory is searched on submit or on close.
                query = newText;
                return false;
            }
        });
        // After a rebuild, a non-empty stored query reopens the search view. setQuery with true
        // also submits, so onQueryTextSubmit searches the directory again.
        if(!query.isEmpty())
        {
            myActionMenuItem.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(query, true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every id handled below returns true; any other id goes to the superclass.
        int id = item.getItemId();
        if(id == R.id.action_cancel)
        {
            clearSelection();
            return true;
        }
        if(id == R.id.action_select_all)
        {
            selectAll();
            return true;
        }
        if(id == R.id.action_contact_us)
        {
            MenuOptions.contactUs(this);
            return true;
        }
        if(id == R.id.action_refresh)
        {
            refresh();
            return true;
        }
        if(id == R.id.action_filter)
        {
            if(directoryFragment != null)
            {
                directoryFragment.sortDialog();
            }
            return true;
        }
        if(id == R.id.remove_ads)
        {
            if(revenue != null)
            {
                revenue.removeAds();
            }
            return true;
        }
        if(id == R.id.action_share)
        {
            MenuOptions.shareApp(this);
            return true;
        }
        if(id == R.id.action_rate_us)
        {
            MenuOptions.rateUs(this);
            return true;
        }
        if(id == R.id.action_more_apps)
        {
            MenuOptions.moreApps(this);
            return true;
        }
        if(id == R.id.action_privacy_policy)
        {
            MenuOptions.showPrivacyPolicy(this);
            return true;
        }
        if(id == R.id.action_language)
        {
            setLanguage();
            return true;
        }
        if(id == R.id.action_exit)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden holder takes no layout space. The three show methods
     * below follow the same rule.
     */
    public void showMenu(boolean show)
    {
        if(show)
        {
            LinearLayout menu_holder = findViewById(R.id.menu_holder);
            menu_holder.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout menu_holder = findViewById(R.id.menu_holder);
            menu_holder.setVisibility(View.GONE);
        }
    }

    public void showConvertButton(boolean show)
    {
        if(show)
        {
            LinearLayout convert_holder = findViewById(R.id.convert_holder);
            convert_holder.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout convert_holder = findViewById(R.id.convert_holder);
            convert_holder.setVisibility(View.GONE);
        }
    }

    public void showCutterButton(boolean show)
    {
        if(show)
        {
            LinearLayout cutter_holder = findViewById(R.id.cutter_holder);
            cutter_holder.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout cutter_holder = findViewById(R.id.cutter_holder);
            cutter_holder.setVisibility(View.GONE);
        }
    }

    public void showJoinButton(boolean show)
    {
        if(show)
        {
            LinearLayout join_holder = findViewById(R.id.join_holder);
            join_holder.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout join_holder = findViewById(R.id.join_holder);
            join_holder.setVisibility(View.GONE);
        }
    }

    /**
     * The tapped row's index in the languages string array selects the entry from
     * Language.getLanguages(), so both lists must have the same order and length.
     */
    private void setLanguage()
    {
        AlertDialog languageDialog = null;
        final ArrayList<Language.Data> data = Language.getLanguages();
        String[] array = getResources().getStringArray(R.array.languages);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(array, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Language.changeLanguage(MainActivity.this, data.get(which).LOCALE);
            }
        }).setPositiveButton(R.string.done, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        languageDialog = builder.create();
        // Opens the list of languages. The Done button only closes it and changes nothing.
        languageDialog.show();
    }

    /**
     * Does nothing while the directory fragment has not been created.
     */
    public void loadDirectories()
    {
        if(directoryFragment != null)
        {
            directoryFragment.loadDirectories();
        }
    }

    /**
     * Supplies the tab titles and fragments. getCount follows the tab_names array while getItem
     * only knows indices 0 to 2, so the array and the switch have to stay the same size.
     */
    class MyPagerAdapter extends FragmentPagerAdapter
    {
        String[] tabs;

        public MyPagerAdapter(FragmentManager fm)
        {
            super(fm);
            // Read once, when the adapter is built, and used for both the titles and the page
            // count.
            tabs = getResources().getStringArray(R.array.tab_names);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabs[position];
        }

        /**
         * FragmentPagerAdapter calls this only when it does not already hold a fragment for the
         * position. Each call stores the new instance in the matching activity field.
         */
        @Override
        public Fragment getItem(int index)
        {
            Fragment fragment = null;
            switch(index)
            {
                case 0:
                    {
                        menuFragment = new MenuFragment();
                        fragment = menuFragment;
                        break;
                    }
                case 1:
                    {
                        directoryFragment = new DirectoryFragment();
                        fragment = directoryFragment;
                        break;
                    }
                case 2:
                    {
                        conversionsFragment = new OutputFragment();
                        fragment = conversionsFragment;
                        break;
                    }
            }
            return fragment;
        }

        /**
         * A recreated activity gets its tabs back from the saved state without getItem, so the
         * fields are set from whatever fragment the pager hands back.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object fragment = super.instantiateItem(container, position);
            if(fragment instanceof MenuFragment) menuFragment = (MenuFragment) fragment;
            if(fragment instanceof DirectoryFragment) directoryFragment = (DirectoryFragment) fragment;
            if(fragment instanceof OutputFragment) conversionsFragment = (OutputFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount()
        {
            return tabs.length;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Reports every page as changed, so notifyDataSetChanged makes the pager run
            // instantiateItem again for each page, which refreshes the fragment fields.
            return POSITION_NONE;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(revenue != null)
        {
            revenue.onStart();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(revenue != null)
        {
            revenue.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checks.openConversions acts once: it is cleared before the switch, so the next resume
        // stays on the current tab.
        if(Checks.instance().openConversions)
        {
            Checks.instance().openConversions = false;
            openConversions();
        }
        // The output fragment is refreshed on every resume, not only when the flag was set.
        if(conversionsFragment != null)
        {
            conversionsFragment.resume();
        }
        if(revenue != null)
        {
            revenue.onResume();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(revenue != null)
        {
            revenue.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(revenue != null)
        {
            revenue.onDestroy();
        }
        // Clears the URI cache in FileHelper on every destroy, including destroys caused by
        // configuration changes.
        FileHelper.clearUriCache(this);
    }
}
