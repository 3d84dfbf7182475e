/*
 * Shows each converted audio file as a card in a list and carries out the play, share, rename and
 * delete actions on it. Each Media entry's MEDIA_FILE_PATH is read as a plain file path when
 * DeviceInfo.isLegacyDevice() is true, and as a Storage Access Framework content Uri otherwise, so
 * every display, delete and rename step has one branch for each. Deletes and renames change the
 * file first, then the MediaDB row, then the shared medias list, and then ask the owning
 * OutputFragment to refresh. Every dialog and toast uses the activity held by MainActivityContext,
 * which must be set before the adapter is built.
 */
package grant.wav.to.mp3.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import grant.wav.to.mp3.MediaPlayerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.fragment.OutputFragment;
import grant.wav.to.mp3.model.Media;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;
import grant.wav.to.mp3.utility.MenuOptions;
import grant.wav.to.mp3.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Binds medias.size() real rows plus one extra position whose card is hidden. Row actions go
 * through per-row buttons or a four-item options dialog.
 */
public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder> {

    /**
     * The list shown by the adapter; delete handlers remove entries from it by position, so it
     * must be a mutable list.
     */
    List<Media> medias = new ArrayList<>();
    /**
     * Font loaded once in the constructor and applied to the size and date text of every bound
     * row.
     */
    Typeface tf = null;
    OutputFragment fragment;
    RecyclerView rv;
    /**
     * Database used to delete or update the record that matches a Media after its file is removed
     * or renamed.
     */
    MediaDB db = null;
    Handler uiHandler = new Handler();

    /**
     * Reads the font asset and opens the database through the activity held by
     * MainActivityContext, so that activity must already be set when the fragment builds this
     * adapter.
     */
    public ConversionsAdapter(OutputFragment fragment, List<Media> medias) {
        // Get typeface for font
        tf = Typeface.createFromAsset(MainActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
        this.medias = medias;
        this.fragment = fragment;
        db = new MediaDB(MainActivityContext.instance().activity);

    }

    //Allow for list refresh
    public void setMedias(List<Media> medias) {
        // Only swaps the reference; this method does not call any notify method, so the caller
        // must trigger the redraw itself.
        this.medias = medias;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        this.rv = rv;
    }

    /**
     * Inflates one card layout per holder; viewType is ignored because every row, including the
     * extra last one, uses the same layout.
     */
    @Override
    public ConversionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversions, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    /**
     * Fills a row from medias or hides the card for the extra position, then attaches click
     * handlers that capture this row's Media and position at bind time.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The typeface is set before the range check, so the hidden extra row gets it too.
        holder.file_size.setTypeface(tf);
        holder.file_length.setTypeface(tf);
        // For a list of 3 entries, getItemCount is 4; positions 0 to 2 fill cards, and position 3
        // fails this test and is only hidden.
        if (position < medias.size()) {
            holder.cv.setVisibility(View.VISIBLE);

            final Media m = medias.get(position);
            // Picks the file-path or the document-Uri way of reading the name, size and date,
            // matching how MEDIA_FILE_PATH was stored.
            if (DeviceInfo.isLegacyDevice()) {
                getViewLegacy(holder, position);
            } else {
                getView(holder, position);
            }

            // Each button disappears for 50 ms, then reappears and runs its action from a posted
            // Runnable, so the action runs after the click returns.
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    // The options button opens a list dialog offering the same four actions as the
                    // row's separate buttons.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            optionsDialog(m, position);
                        }
                    }, 50);
                }
            });
            // Plays the file as audio through MenuOptions, passing the stored path or Uri string
            // unchanged.
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.playMediaFile(MainActivityContext.instance().activity, m.MEDIA_FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);
                }
            });

            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.shareFile(MainActivityContext.instance().activity, m.MEDIA_FILE_PATH);                        }
                    }, 50);
                }
            });

            // Delete only opens a confirmation dialog; the file is removed later, from the
            // dialog's Yes button.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            deleteFileDialog(m, position);
                        }
                    }, 50);
                }
            });
            // Rename goes through renameFileOptions, which picks the dialog that matches the
            // storage mode.
            holder.rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            renameFileOptions(m, position);
                        }
                    }, 50);
                }
            });
        } else {
            // INVISIBLE keeps the extra row's space in the layout while hiding its content.
            holder.cv.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Storage Access Framework path: the display name, last-modified date and size all come from a
     * DocumentFile built from the stored Uri string.
     */
    private void getView(ViewHolder holder, int position) {
        // Using Storage Access Framework

        //Get Media Uri
        Uri uri = Uri.parse(medias.get(position).MEDIA_FILE_PATH);

        //Get DocumentFile instance for Uri
        DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, uri);

        //Get File name
        String displayName = file.getName();

        //Set model info
        holder.file_name.setText(displayName);
        // The file_length view shows the formatted last-modified time of the document, not a
        // duration.
        holder.file_length.setText("" + FileHelper.getFormattedDate(MainActivityContext.instance().activity, file.lastModified()));
        holder.file_size.setText(FileHelper.getFileSize(file));
        // The path row is hidden here because a content Uri is not a readable path.
        holder.file_path.setVisibility(View.GONE);
    }

    /**
     * File-path mode: the name is the part after the last separator, and the full path is shown in
     * its own row.
     */
    private void getViewLegacy(ViewHolder holder, int position) {
        // Using Legacy File api
        String file_path = medias.get(position).MEDIA_FILE_PATH;
        String filename = FilenameUtils.getName(file_path);
        holder.file_name.setText(filename);
        holder.file_path.setText(file_path);
        // Size is read from the path here, whereas getView passes FileHelper a DocumentFile.
        holder.file_size.setText(FileHelper.getFileSize(file_path));
    }

    @Override
    public int getItemCount() {
        // The +1 adds the trailing hidden row handled in onBindViewHolder.
        return medias.size() + 1;
    }

    /**
     * Builds a list dialog whose item order must match the switch below: 0 play, 1 share, 2
     * rename, 3 delete.
     */
    private void optionsDialog(final Media m, final int position) {
        String[] items = new String[]{
                MainActivityContext.instance().activity.getString(R.string.play),
                MainActivityContext.instance().activity.getString(R.string.share),
                MainActivityContext.instance().activity.getString(R.string.rename),
                MainActivityContext.instance().activity.getString(R.string.delete)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityContext.instance().activity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index in the items array; any other value does
                // nothing before the dialog is dismissed.
                switch (which) {
                    case 0:
                        MenuOptions.playMediaFile(MainActivityContext.instance().activity, m.MEDIA_FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        break;
                    case 1:
                        MenuOptions.shareFile(MainActivityContext.instance().activity, m.MEDIA_FILE_PATH);
                        break;
                    case 2:
                        renameFileOptions(m, position);
                        break;
                    case 3:
                        deleteFileDialog(m, position);
                        break;
                    default:
                        break;
                }
                // Dismissing after rename or delete closes this list dialog; those actions open
                // their own dialogs, which stay up.
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // The positive button carries the cancel label and only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog d = builder.create();
        // On API 17 and up the activity's isDestroyed() is checked, and below that isFinishing();
        // in either case the dialog is not shown for an activity that is going away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }
        d.show();
    }

    /**
     * Shows a confirmation dialog naming the file and, on Yes, deletes it by the method that
     * matches the storage mode.
     */
    public void deleteFileDialog(final Media m, final int position) {
        //Set delete message
        String name = "";

        // If using Legacy Storage Api do not use Document File API
        if (DeviceInfo.isLegacyDevice()) {
            // In file-path mode the name is taken from the path text, without touching storage.
            name = FilenameUtils.getName(m.MEDIA_FILE_PATH);
        } else {
            // Using Storage Access Framework
            DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(m.MEDIA_FILE_PATH));
            // In Uri mode the name comes from the document provider's display name.
            name = file.getName();
        }
        // The file name is HTML-escaped before being put between bold quote marks, so a name
        // containing markup characters shows literally.
        String s = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) + " <b>''" + Html.escapeHtml(String.valueOf(name)) + "''</b> ?" + "<br><br><b>" + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_action_permanent) + "</b>";

        Spanned result;
        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(s);
        }

        // Create AlertDialog.Builder instance
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivityContext.instance().activity);
        // The dialog is skipped if the activity is null, destroyed or finishing, using the same
        // version split as optionsDialog.
        if (MainActivityContext.instance().activity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }

        // setCancelable(false) means only the No or Yes button closes this dialog.
        alertDialogBuilder
                .setCancelable(false)
                .setMessage(result)
                .setNegativeButton(MainActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(MainActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes first; the delete then runs on the UI thread inside
                        // this click handler.
                        dialog.dismiss();

                        // The branch is chosen again at click time rather than when the dialog was
                        // built, using the same DeviceInfo check.
                        if (DeviceInfo.isLegacyDevice()) {
                            //If using Legacy API
                            deleteFileLegacy(m, position);
                        } else {
                            //If using Storage Access Framework
                            deleteFile(m, position);
                        }

                    }
                }).create().show();
    }

    /**
     * Deletes through the DocumentFile for the stored Uri; the name is read before deletion so it
     * can still appear in the messages.
     */
    private void deleteFile(Media media, int position) {

        //Get media Uri
        Uri uri = Uri.parse(media.MEDIA_FILE_PATH);

        //Get Media
        DocumentFile media_file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, uri);

        //Get file name
        String filename = media_file.getName();

        //Delete file
        boolean isDeleted = media_file.delete();

        // The database row and the list entry are removed only when delete() reports success; on
        // failure nothing but a toast changes.
        if (isDeleted) {
            //Remove from database
            db.deleteMedia(media);

            //Notify user
            String message = "''" + filename + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(MainActivityContext.instance().activity, message, Toast.LENGTH_SHORT).show();

            //Refresh list
            medias.remove(position);
            // medias.remove(position) above uses the position captured when the row was bound, and
            // the fragment then redraws the list.
            fragment.refreshList();
        } else {
            String s = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail);
            String msg = s + " ''" + filename + "''";
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * File-path delete: FileHelper.deleteFile's boolean result decides between the success path,
     * which updates the database and list, and the failure toast.
     */
    public void deleteFileLegacy(Media media, final int position) {
        final String path = media.MEDIA_FILE_PATH;
        // The name is the text after the last '/', so "/a/b/song.mp3" gives "song.mp3"; with no
        // '/', lastIndexOf returns -1 and the whole path is used.
        final String filename = path.substring(path.lastIndexOf("/") + 1);

        if (FileHelper.deleteFile(path)) {
            //Remove from database
            db.deleteMedia(media);

            //Notify user
            String message = "''" + filename + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(MainActivityContext.instance().activity, message, Toast.LENGTH_SHORT).show();

            //Refresh list
            medias.remove(position);
            // Same order as in deleteFile: database, toast, list removal, then refresh.
            fragment.refreshList();
        } else {
            String s = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail);
            String msg = s + " ''" + filename + "''";
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void renameFileOptions(final Media media, final int position) {
        // Chooses the plain-file or document-Uri rename dialog with the same DeviceInfo check used
        // everywhere else.
        if (DeviceInfo.isLegacyDevice()) {
            renameFileLegacy(media);
        } else {
            renameFile(media);
        }
    }

    /**
     * Opens a dialog prefilled with the document's base name and, on Rename, asks the provider to
     * rename it to the typed name plus the original extension.
     */
    private void renameFile(final Media m) {
        // Get the media Uri
        Uri mediaUri = Uri.parse(m.MEDIA_FILE_PATH);

        // Create document file instance from Uri
        final DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, mediaUri);

        // Get the media file name
        String name = file.getName();

        // If Media file doesn't have a name
        if (name == null) {
            // Without a display name there is no base name or extension to work from, so only a
            // failure toast is shown.
            Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        // Get the media file extension
        final String extension = FilenameUtils.getExtension(name);
        // getExtension returns the text after the last dot, without the dot, so "song.wav" gives
        // "wav" and this becomes ".wav". With no dot it returns an empty string, and so does the
        // suffix.
        String local_file_extension = extension;

        //Add '.' to extension
        if (!extension.isEmpty() && !extension.startsWith("."))
            local_file_extension = "." + extension;
        // The extension is copied into a final variable so the click handler below can use it; the
        // base name is then cut at the last dot, so "my.song.wav" is shown as "my.song".
        final String the_file_extension = local_file_extension;

        //Separate the file name from extension
        if (name.contains("."))
            name = name.substring(0, name.lastIndexOf("."));
        // Create layout to hold dialog views
        LinearLayout l = new LinearLayout(MainActivityContext.instance().activity);
        // A vertical LinearLayout wraps the TextInputLayout so that its margins apply inside the
        // dialog.
        l.setOrientation(LinearLayout.VERTICAL);

        // Set up textInputEditText
        final TextInputEditText file_name = new TextInputEditText(MainActivityContext.instance().activity);
        file_name.setSingleLine(true);

        //Set layout params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, not dp, because the raw ints are passed straight to LayoutParams.
        lp.setMargins(40, 20, 40, 0);

        //set the layout params
        file_name.setLayoutParams(lp);

        //set file name value
        if (null != name)
            file_name.setText(name);

        // Set up TextInputLayout
        TextInputLayout textInputLayout = new TextInputLayout(MainActivityContext.instance().activity);

        //set the layout params
        textInputLayout.setLayoutParams(lp);

        //add the edit text to the input layout
        textInputLayout.addView(file_name);


        //set hint
        textInputLayout.setHint(MainActivityContext.instance().activity.getString(R.string.name));
        // Styles the hint colour and outlined box so that the field is visible on the dialog
        // background.
        textInputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));
        textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(MainActivityContext.instance().activity, android.R.color.white));
        textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

        //add it to the main layout layout (linearlayout)
        l.addView(textInputLayout);

        //check valid activity
        if (MainActivityContext.instance().activity == null) {
            // Same guard as the other dialogs: no dialog when the activity is null, destroyed or
            // finishing.
            return;
        }
        //skip if the activity is no longer alive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }
        // Not cancelable, so the user leaves only through Rename or Cancel; both retry paths below
        // reopen a fresh copy of this dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivityContext.instance().activity);
        alert.setTitle(MainActivityContext.instance().activity.getString(R.string.rename_file))
                .setCancelable(false)
                .setView(l)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is tapped; a name of only spaces is not
                        // empty and passes the pattern, and trim() removes its spaces later.
                        String new_name = file_name.getText().toString();

                        //CHECK VALIDITY OF FILENAME

                        // If nothing was entered
                        if (new_name.isEmpty()) {
                            // An empty entry reopens the rename dialog prefilled with the original
                            // name, then shows the prompt dialog on top of it.
                            renameFile(m);

                            //Show prompt to enter name
                            DialogUtility.showDialog(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_enter_name));
                            return;
                        }

                        // Check for invalid characters in name (Simple Character Filter - without Emoji Support)
                        String validPattern = "^[\\w\\s\\Q!\"#$%&'()*+,-.\\/:;<=>?@[]^_`{|}~\\E]+$";
                        // The class allows \w, whitespace and the punctuation quoted between \Q
                        // and \E; Java's \w matches only ASCII letters, digits and underscore, so
                        // "My song (2)" matches while "café" fails.
                        Pattern pattern = Pattern.compile(validPattern);
                        Matcher matcher = pattern.matcher(new_name);

                        // If entered name is valid (that is, Contains No invalid characters)
                        boolean valid_name = matcher.matches();
                        // An invalid name reopens the dialog and shows the valid-name prompt, just
                        // as the empty case does.
                        if (!valid_name) {
                            renameFile(m);

                            //Show invalid name prompt
                            DialogUtility.showDialog(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_enter_valid_name));
                            return;
                        }

                        //Declare Uri object for possible later use
                        Uri newUri = null;
                        // DocumentsContract.renameDocument exists from API 21 (LOLLIPOP); below
                        // that newUri stays null and the failure toast below is shown.
                        try {
                            // Rename the file
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                newUri = DocumentsContract.renameDocument(
                                        MainActivityContext.instance().activity.getContentResolver(),
                                        file.getUri(),
                                        new_name.trim() + the_file_extension);
                            // A non-null Uri is the renamed document's new identity; it replaces
                            // MEDIA_FILE_PATH before the list refresh and database update, so both
                            // see the new value.
                            if (newUri != null) {
                                //Rename was successful
                                m.MEDIA_FILE_PATH = newUri.toString();

                                //refresh list
                                fragment.refreshList();

                                //Update database
                                db.updateMedia(m);

                                //Notify user
                                Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();
                            } else {
                                //Rename failed
                                Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
                            }

                        } catch (FileNotFoundException e) {
                            // A FileNotFoundException from the provider is printed and reported
                            // with the same toast as a null result.
                            e.printStackTrace();

                            //Rename failed
                            Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        //create
        AlertDialog ad = alert.create();

        //show
        ad.show();
    }

    /**
     * File-path rename: prefills the base name and, on Rename, moves the file within its
     * directory, keeping the old extension.
     */
    private void renameFileLegacy(final Media m) {
        // Get file name of media
        String name = FilenameUtils.getName(m.MEDIA_FILE_PATH);

        // Separate the file name from extension
        if (name.contains("."))
            name = name.substring(0, name.lastIndexOf("."));

        // Create layout to hold dialog views
        LinearLayout l = new LinearLayout(MainActivityContext.instance().activity);
        // The layout is built as in renameFile, but with a plain EditText and a smaller top
        // margin.
        l.setOrientation(LinearLayout.VERTICAL);

        // Set up input layout and edit text
        TextInputLayout textInputLayout = new TextInputLayout(MainActivityContext.instance().activity);
        final EditText file_name = new EditText(MainActivityContext.instance().activity);
        file_name.setSingleLine(true);

        //Set layout params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(40, 5, 40, 5);

        //set the layout params
        file_name.setLayoutParams(lp);

        //set file name value
        file_name.setText(name);

        //set the layout params
        textInputLayout.setLayoutParams(lp);

        //add the edit text to the input layout
        textInputLayout.addView(file_name);


        //set hint
        textInputLayout.setHint(MainActivityContext.instance().activity.getString(R.string.name));
        textInputLayout.setDefaultHintTextColor(ColorStateList.valueOf(Color.parseColor("#CDCDCD")));
        textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(MainActivityContext.instance().activity, android.R.color.white));
        textInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);

        //add it to the main layout layout (linearlayout)
        l.addView(textInputLayout);

        //check valid activity
        if (MainActivityContext.instance().activity == null) {
            return;
        }
        //skip if the activity is no longer alive
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivityContext.instance().activity);
        alert.setTitle(MainActivityContext.instance().activity.getString(R.string.rename_file))
                .setCancelable(false)
                .setView(l)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike renameFile, the entered text is used without trim(), so leading
                        // or trailing spaces stay in the new file name.
                        String new_name = file_name.getText().toString();

                        // If nothing was entered
                        if (new_name.isEmpty()) {
                            // Empty input reopens this dialog with the stored name, then shows the
                            // enter-name prompt.
                            renameFileLegacy(m);

                            //Show prompt to enter name
                            DialogUtility.showDialog(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_enter_name));
                            return;
                        }

                        // Check for invalid characters in name (Simple Character Filter - without Emoji Support)
                        String validPattern = "^[\\w\\s\\Q!\"#$%&'()*+,-.\\/:;<=>?@[]^_`{|}~\\E]+$";
                        // Same character filter as renameFile; a failed match reopens the dialog
                        // and shows the valid-name prompt.
                        Pattern pattern = Pattern.compile(validPattern);
                        Matcher matcher = pattern.matcher(new_name);

                        // If entered name is valid (that is, Contains No invalid characters)
                        boolean valid_name = matcher.matches();
                        if (!valid_name) {
                            renameFileLegacy(m);

                            //Show invalid name prompt
                            DialogUtility.showDialog(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_enter_valid_name));
                            return;
                        }

                        // Rename and update file
                        //Extract directory from original file path
                        String path = m.MEDIA_FILE_PATH;
                        // For "/a/b/song.wav" the directory is "/a/b/" and the extension is
                        // ".wav"; a name without a dot has none. The new path is directory + new
                        // name + extension.
                        String directory = path.substring(0, path.lastIndexOf("/") + 1);

                        //Extract extension from original file path
                        String extension = FilenameUtils.getExtension(path).isEmpty() ? "" : path.substring(path.lastIndexOf("."));

                        //Reconstruct the file path
                        File from = new File(m.MEDIA_FILE_PATH);

                        //Set writable to true in case it is read-only
                        from.setWritable(true);

                        //Create file
                        File to = new File(directory + new_name + extension);
                        // If the source file does not exist, nothing is renamed and no message is
                        // shown. Another file under the new name is never replaced.
                        if (from.exists()) {
                            // The extension test above uses FilenameUtils.getExtension because it
                            // reads only the last path segment, so for "/a.b/song" it returns
                            // empty rather than matching the dot in the directory. Because &&
                            // short-circuits, renameTo is never called when a different file
                            // already has the target name; the list and database change only when
                            // renameTo returns true.
                            boolean renamed = (to.equals(from) || !to.exists()) && from.renameTo(to);
                            //If rename was successful
                            if (renamed) {
                                //set the new file path
                                m.MEDIA_FILE_PATH = directory + new_name + extension;

                                //Refresh list
                                fragment.refreshList();

                                //Update database
                                db.updateMedia(m);

                                //Notify user
                                Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_renamed), Toast.LENGTH_SHORT).show();

                            } else {
                                //Rename failed
                                Toast.makeText(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.prompt_file_rename_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
        //create
        AlertDialog ad = alert.create();

        //show
        ad.show();
    }

    /**
     * Holds the card, the action buttons and the four text views of one row, looked up once when
     * the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        ImageView file_image, options, play, delete, share, rename;
        TextView file_name, file_path, file_size, file_length;


        /**
         * Each field comes from findViewById on the inflated item_conversions layout, so the IDs
         * here must exist in that layout.
         */
        ViewHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            file_image = itemView.findViewById(R.id.file_image);
            options = itemView.findViewById(R.id.options);
            file_name = itemView.findViewById(R.id.file_name);
            file_size = itemView.findViewById(R.id.file_size);
            file_length = itemView.findViewById(R.id.file_length);
            file_path = itemView.findViewById(R.id.file_path);
            play = itemView.findViewById(R.id.play);
            delete = itemView.findViewById(R.id.delete);
            share = itemView.findViewById(R.id.share);
            rename = itemView.findViewById(R.id.rename);
        }
    }
}
