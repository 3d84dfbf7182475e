/*
 * Feeds a RecyclerView with one card per audio entry from a list of strings, reading each entry as
 * a content URI or, on legacy devices, as a plain file path. The list also carries layout data.
 * When it holds ten or more entries and no null, a null is inserted at index 9 and drawn as a
 * black promotional card. Three blank rows are added after the last entry. Tapping a file card
 * opens a convert/cut/join menu that first records the path in the shared FileList selection. The
 * checkboxes add or remove paths through the owning fragment and take their ticks from that same
 * shared selection.
 */
package grant.wav.to.mp3.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.CutterActivity;
import grant.wav.to.mp3.MediaPlayerActivity;
import grant.wav.to.mp3.MergerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.fragment.WavListFragment;
import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.FileUtility;
import grant.wav.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

public class WavListAdapter extends RecyclerView.Adapter<WavListAdapter.ViewHolder> {

    /**
     * Holds one row's views, looked up once when the row layout is inflated so that rebinding a
     * recycled row needs no further findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv = null;
        ImageView file_image, ringtone_image, ringtone_image_1;
        TextView file_name, get_best_ringtone, file_size, file_path, file_length;
        CheckBox is_checked = null;

        ViewHolder(View view) {
            super(view);
            // save references to the views
            cv = view.findViewById(R.id.cv);
            file_image = view.findViewById(R.id.file_image);
            ringtone_image = view.findViewById(R.id.ringtone_image);
            ringtone_image_1 = view.findViewById(R.id.ringtone_image_1);
            file_name = view.findViewById(R.id.file_name);
            get_best_ringtone = view.findViewById(R.id.get_best_ringtone);
            file_size = view.findViewById(R.id.file_size);
            file_path = view.findViewById(R.id.file_path);
            file_length = view.findViewById(R.id.file_length);
            is_checked = view.findViewById(R.id.is_checked);
        }
    }

    RecyclerView rv;
    WavListFragment context = null;
    /**
     * Entries are URI strings on newer devices and file paths on legacy ones, and a null entry
     * marks the promotional card; the constructor and setFiles keep the list they are given by
     * reference rather than copying it.
     */
    ArrayList<String> files = new ArrayList<>();

    public ArrayList<String> getFiles() {
        return files;
    }

    /**
     * Because the given list itself is kept, the null inserted below also appears in the caller's
     * list. Example: 12 paths with no null become 13 entries with null at index 9, and the tenth
     * path moves to index 10; a list of 9 gets no marker. The scan for an existing null stops a
     * list that already carries the marker from getting a second one.
     */
    public WavListAdapter(WavListFragment context, ArrayList<String> files, boolean enable_checking) {
        this.files = files;
        this.context = context;
        // This overrides the true default declared further down, since field initializers run
        // before the constructor body.
        this.enable_checking = enable_checking;

        if (files.size() >= 10) {
            boolean is_null = false;
            for(String file : files) {
                if (file == null) {
                    is_null = true;
                    break;
                }
            }
            if (!is_null) {
                files.add(9, null);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv = recyclerView;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public WavListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_file_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions past the end of files are the three padding rows from getItemCount, which keep
        // their space but stay invisible. Visibility is reset to VISIBLE first because a recycled
        // holder may have been hidden as padding or as a suppressed promotional card.
        if (position < files.size()) {
            holder.cv.setVisibility(View.VISIBLE);
            // Legacy devices hold plain file paths and others hold content URIs, so the row is
            // read by the matching method.
            if (DeviceInfo.isLegacyDevice()) {
                getViewLegacy(holder, position);
            } else {
                getView(holder, position);
            }
        } else {
            holder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds one row from a content URI. Holders are recycled, so each branch sets every view's
     * visibility, the card colour and the click listeners, and nothing from the row's previous use
     * carries over.
     */
    public void getView(final ViewHolder holder, final int position) {
        if (files.get(position) == null) { // advertisement & ringtone format
            holder.ringtone_image.setVisibility(View.VISIBLE);
            holder.ringtone_image_1.setVisibility(View.VISIBLE);
            holder.get_best_ringtone.setVisibility(View.VISIBLE);
            holder.file_image.setVisibility(View.GONE);
            holder.file_name.setVisibility(View.GONE);
            holder.file_length.setVisibility(View.GONE);
            holder.file_size.setVisibility(View.GONE);
            holder.is_checked.setVisibility(View.GONE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.BLACK));

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the fragment is in selection mode, a tap on this card does nothing.
                    if (context.getSelectionMode()) {
                        return;
                    }
                    // The tapped view is hidden for 50 ms and shown again just before the action
                    // runs, which gives a short flash as feedback; the Handler posts to the looper
                    // of the thread that handles the click.
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.getRingtone(MainActivityContext.instance().activity);
                        }
                    }, 50);

                }
            });

            // The promotional card is shown only when Revenue.showAds allows it; GONE, unlike
            // INVISIBLE, also removes the space the card takes up.
            if (!Revenue.showAds(MainActivityContext.instance().activity)) {
                holder.cv.setVisibility(View.GONE);
            } else {
                holder.cv.setVisibility(View.VISIBLE);
            }
        } else {
            holder.ringtone_image.setVisibility(View.GONE);
            holder.ringtone_image_1.setVisibility(View.GONE);
            holder.get_best_ringtone.setVisibility(View.GONE);
            holder.file_image.setVisibility(View.VISIBLE);
            holder.file_name.setVisibility(View.VISIBLE);
            holder.file_length.setVisibility(View.VISIBLE);
            holder.file_size.setVisibility(View.VISIBLE);
            holder.is_checked.setVisibility(View.VISIBLE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            // The name comes from DocumentFile for this URI, and getName can return null.
            final Uri uri = Uri.parse(files.get(position));
            DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, uri);
            final String FILE_PATH = uri.toString();
            final String FILE_NAME = file.getName();
            // Concatenating a null name gives the text "null", which the next check replaces with
            // an empty label.
            holder.file_name.setText(FILE_NAME + "");
            if (FILE_NAME == null) {
                holder.file_name.setText("");
            }
            holder.file_name.setTextColor(Color.BLACK);

            holder.file_length.setText(FileHelper.getDate(context.getActivity(), uri) + "");
            holder.file_size.setText(FileHelper.getFileSize(file) + "");

            holder.file_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row without a readable name ignores taps on both the icon and the card.
                    if (FILE_NAME == null) {
                        return;
                    }
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // Plays the entry as audio, passing the full URI string rather than
                            // the display name.
                            MenuOptions.playMediaFile(MainActivityContext.instance().activity, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);


                }
            });

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FILE_NAME == null) {
                        return;
                    }
                    if (context.getSelectionMode()) {
                        return;
                    }
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // The options menu opens after the 50 ms flash, not inside the click
                            // callback itself.
                            optionsDialog(FILE_PATH);
                        }
                    }, 50);

                }
            });

            // Hidden first so that, when checking is disabled, a recycled row that showed a
            // checkbox before does not keep showing it.
            holder.is_checked.setVisibility(View.GONE);
            if (enable_checking) {
                holder.is_checked.setVisibility(View.VISIBLE);
                // The old listener is removed before setChecked, because setChecked would
                // otherwise fire it and add or remove the path of whatever file this recycled row
                // held before.
                holder.is_checked.setOnCheckedChangeListener(null);
                // Restores the tick from the shared FileList selection, matched case-insensitively
                // by isSelected.
                holder.is_checked.setChecked(isSelected(FILE_PATH));
                holder.is_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            context.addFile(FILE_PATH);
                        } else {
                            context.removeFile(FILE_PATH);
                        }
                        // After each tick or untick, the fragment is told to refresh its list
                        // mode.
                        context.updateListMode();
                    }
                });
            }
        }

    }
    /**
     * Legacy counterpart of getView, where entries are plain file paths. The name is everything
     * after the last slash: "/x/y/a.wav" gives "a.wav", and a path with no slash is kept whole
     * because lastIndexOf returns -1. Unlike getView, there is no null-name guard on the taps.
     */
    public void getViewLegacy(final ViewHolder holder, final int position) {
        String FILE_NAME = null;
        final String FILE_PATH;
        if (files.get(position) == null) { // advertisement & ringtone format
            holder.ringtone_image.setVisibility(View.VISIBLE);
            holder.ringtone_image_1.setVisibility(View.VISIBLE);
            holder.get_best_ringtone.setVisibility(View.VISIBLE);
            holder.file_image.setVisibility(View.GONE);
            holder.file_name.setVisibility(View.GONE);
            holder.file_length.setVisibility(View.GONE);
            holder.file_size.setVisibility(View.GONE);
            holder.is_checked.setVisibility(View.GONE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.BLACK));

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context.getSelectionMode()) {
                        return;
                    }
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.getRingtone(MainActivityContext.instance().activity);
                        }
                    }, 50);

                }
            });

             if (!Revenue.showAds(MainActivityContext.instance().activity)) {
                holder.cv.setVisibility(View.GONE);
            } else {
                holder.cv.setVisibility(View.VISIBLE);
            }
        } else {
            holder.ringtone_image.setVisibility(View.GONE);
            holder.ringtone_image_1.setVisibility(View.GONE);
            holder.get_best_ringtone.setVisibility(View.GONE);
            holder.file_image.setVisibility(View.VISIBLE);
            holder.file_name.setVisibility(View.VISIBLE);
            holder.file_length.setVisibility(View.VISIBLE);
            holder.file_size.setVisibility(View.VISIBLE);
            holder.is_checked.setVisibility(View.VISIBLE);

            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            FILE_PATH = files.get(position);
            FILE_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/") + 1);
            holder.file_name.setText(FILE_NAME + "");
            holder.file_name.setTextColor(Color.BLACK);

            // Date and size come from path-based helpers instead of the URI-based ones used in
            // getView.
            holder.file_length.setText(FileUtility.getFileDate(MainActivityContext.instance().activity, FILE_PATH) + "");
            holder.file_size.setText(FileHelper.getFileSize(FILE_PATH) + "");

            holder.file_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            MenuOptions.playMediaFile(MainActivityContext.instance().activity, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);


                }
            });

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context.getSelectionMode()) {
                        return;
                    }
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            optionsDialog(FILE_PATH);
                        }
                    }, 50);

                }
            });


            holder.is_checked.setVisibility(View.GONE);
            if (enable_checking) {
                holder.is_checked.setVisibility(View.VISIBLE);
                holder.is_checked.setOnCheckedChangeListener(null);
                holder.is_checked.setChecked(isSelected(FILE_PATH));
                holder.is_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            context.addFile(FILE_PATH);
                        } else {
                            context.removeFile(FILE_PATH);
                        }
                        context.updateListMode();
                    }
                });
            }

        }
    }



    @Override
    public int getItemCount() {
        // Three extra positions beyond the list give blank trailing rows that onBindViewHolder
        // makes invisible; for example, 13 entries report 16 items.
        return files.size() + 3;
    }

    boolean enable_checking = true;


    /**
     * Offers convert, cut and join for one file, and the index passed to the click handler follows
     * the order of values. Every choice first appends the path to the shared FileList selection.
     * It then calls the fragment's convert, or starts CutterActivity or MergerActivity.
     */
    private void optionsDialog(final String selected_file_path) {
        CharSequence[] values = new CharSequence[] {
                MainActivityContext.instance().activity.getString(R.string.convert_1),
                MainActivityContext.instance().activity.getString(R.string.cut),
                MainActivityContext.instance().activity.getString(R.string.join)
        };
        AlertDialog.Builder builder= new AlertDialog.Builder(MainActivityContext.instance().activity);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        FileList.instance().selected_files.add(selected_file_path);
                        context.convert(ConvertProcessor.FILE_SELECTION.CLICK);
                        break;
                    case 1:
                        FileList.instance().selected_files.add(selected_file_path);
                        context.startActivity(new Intent(context.getActivity(), CutterActivity.class));
                        break;
                    case 2:
                        FileList.instance().selected_files.add(selected_file_path);
                        context.startActivity(new Intent(context.getActivity(), MergerActivity.class));
                        break;
                }
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // The dialog is not shown once the main activity is destroyed, or, before API 17 where
        // isDestroyed does not exist, once it is finishing, since a dialog needs a live activity
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }
        dialog.show();
    }

    /**
     * Takes the new list and applies the same index-9 marker rule as the constructor. It does not
     * notify the RecyclerView, so the displayed rows change only after a separate notify call.
     */
    public void setFiles(ArrayList<String> files) {
        this.files = files;

        if (files.size() >= 10) {
            boolean is_null = false;
            for(String file : files) {
                if (file == null) {
                    is_null = true;
                    break;
                }
            }
            if (!is_null) {
                files.add(9, null);
            }
        }
    }

    /**
     * Scans the shared selection linearly, comparing paths case-insensitively. A null on either
     * side never matches, so isSelected(null) is false.
     */
    public static boolean isSelected(String file) {
        ArrayList<String> selected_files = FileList.instance().selected_files;
        for (int i=0; i<selected_files.size(); i++) {
            String selected_file = selected_files.get(i);
            if (file != null && selected_file != null) {
                if (file.equalsIgnoreCase(selected_file)) {
                    return true;
                }
            }
        }
        return false;
    }
}
