/*
 * Lists the individual files of one directory. Each row shows name, date and size, with a play
 * button, an options menu and, when enabled, a selection checkbox. On legacy devices each entry is
 * read as a plain file system path; otherwise it is a content URI read through DocumentFile.
 * Selection state lives in the shared FileList singleton: the checkbox reads it through isSelected
 * and changes it through the fragment's addFile and removeFile. Tapping a row opens a
 * convert/cut/join dialog, which narrows the shared selection to that one file before acting.
 */
package grant.wav.to.mp3.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import grant.wav.to.mp3.fragment.DirectoryFragment;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.FileUtility;
import grant.wav.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

public class DirectoryListAdapter extends RecyclerView.Adapter<DirectoryListAdapter.ViewHolder> {
    RecyclerView rv;
    DirectoryFragment context = null;
    /**
     * Holds file system paths or content URI strings, depending on DeviceInfo.isLegacyDevice(),
     * and every row is read the same way.
     */
    ArrayList<String> files = new ArrayList<>();

    /**
     * When false, the checkbox stays GONE and rows offer only play and the options dialog.
     */
    boolean enable_checking = true;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.rv = recyclerView;
    }

    public DirectoryListAdapter(DirectoryFragment context, ArrayList<String> files, boolean enable_checking) {
        this.files = files;
        this.context = context;
        this.enable_checking = enable_checking;

        generateRingtoneAdLocation();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv = null;
        ImageView file_image = null;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;
        CheckBox is_checked = null;

        ViewHolder(View v) {
            super(v);

            cv = v.findViewById(R.id.cv);
            file_image = v.findViewById(R.id.file_image);
            file_name = v.findViewById(R.id.file_name);
            file_size = v.findViewById(R.id.file_size);
            file_path = v.findViewById(R.id.file_path);
            file_length = v.findViewById(R.id.file_length);
            is_checked = v.findViewById(R.id.is_checked);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final DirectoryListAdapter.ViewHolder holder, final int i) {

        // Positions past files.size() come from the three padding slots in getItemCount. They are
        // hidden and get no listeners.
        if (i < files.size()) {
            holder.cv.setVisibility(View.VISIBLE);
        }
        else{
            holder.cv.setVisibility(View.INVISIBLE);
            return;
        }

        final String FILE_PATH = files.get(i);

        // Picks how name, date and size are read: from the path string on legacy devices,
        // otherwise from a DocumentFile built from the parsed URI.
        if ( DeviceInfo.isLegacyDevice() ){
            getViewLegacy(holder, i);
        }
        else{
            getView(holder, i);
        }

        // Tapping the image plays this row's file as audio. Hiding the image for 50 ms gives tap
        // feedback before the player opens.
        holder.file_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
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
            public void onClick(final View v) {
                // While the fragment is in selection mode, a row tap is ignored and the options
                // dialog does not open.
                if ( context.getSelectionMode() ){ return; }
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        optionsDialog(FILE_PATH);
                    }
                }, 50);
            }
        });

        // The checkbox stays hidden unless enable_checking is set.
        holder.is_checked.setVisibility(View.GONE);
        if ( enable_checking ){
            holder.is_checked.setVisibility(View.VISIBLE);
            // Clearing the listener before setChecked stops the previous binding's listener from
            // adding or removing files while the recycled checkbox is restored.
            holder.is_checked.setOnCheckedChangeListener(null);
            holder.is_checked.setChecked( isSelected( FILE_PATH ) );
            holder.is_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ){
                        context.addFile( FILE_PATH );
                    }
                    else{
                        context.removeFile( FILE_PATH );
                    }
                    // Only updateListMode runs after a single-file change; the directory-level
                    // adapter also calls resume.
                    context.updateListMode();
                }
            });
        }

    }

    /**
     * Reads the row as a content URI. The name and size come from the DocumentFile, and the date
     * comes from FileHelper.getDate with the fragment's activity. The date text goes into the
     * file_length view.
     */
    public void getView(final ViewHolder holder, int i) {

        Uri uri = Uri.parse(files.get(i));
        DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, uri);

        String name = file.getName();

        holder.file_name.setText("" + name);
        holder.file_name.setTextColor(Color.BLACK);
        holder.file_length.setText("" + FileHelper.getDate(context.getActivity(), uri));
        holder.file_size.setText("" + FileHelper.getFileSize(file));
    }

    /**
     * The name is the text after the last slash, e.g. "/music/a.wav" gives "a.wav". With no slash,
     * lastIndexOf returns -1, so the whole string is kept.
     */
    public void getViewLegacy(final ViewHolder holder, int i) {

        String FILE_PATH = files.get(i);

        String name = FILE_PATH.substring( FILE_PATH.lastIndexOf("/") + 1 );

        holder.file_name.setText("" + name);
        holder.file_name.setTextColor(Color.BLACK);
        holder.file_length.setText("" + FileUtility.getFileDate( MainActivityContext.instance().activity, FILE_PATH ));
        holder.file_size.setText("" + FileHelper.getFileSize( FILE_PATH ));

    }

    @Override
    public int getItemCount() {
        // A null list reports one slot. Otherwise three extra positions follow the files and are
        // bound as invisible cards.
        return files == null ? 1 : files.size() + 3;
    }

    /**
     * Only replaces the list reference; the adapter is not notified here.
     */
    public void setFiles(ArrayList<String> files){
        this.files = files;
    }
    public ArrayList<String> getFiles(ArrayList<String> files){
        return this.files;
    }

    /**
     * Builds a three-item chooser for one file. Before acting on a choice, the shared selection is
     * cleared and set to just this path, so convert, cut and join each see a one-file selection.
     */
    private void optionsDialog(final String selected_file_path) {

        String[] options = {
                MainActivityContext.instance().activity.getString(R.string.convert_1),
                MainActivityContext.instance().activity.getString(R.string.cut),
                MainActivityContext.instance().activity.getString(R.string.join)
        };

        // various options
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivityContext.instance().activity);
                dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases 0 to 2 must follow the order of the options array: convert, cut,
                        // join.
                        // Each choice acts on this row's file alone.
                        FileList.instance().selected_files.clear();
                        switch (which) {
                            case 0:
                                // convert to mp3
                                FileList.instance().selected_files.add( selected_file_path );
                                // Conversion runs in the fragment on the one-path selection set
                                // just above.
                                context.convert( ConvertProcessor.FILE_SELECTION.CLICK );
                                break;
                            case 1:
                                // cut

                                FileList.instance().selected_files.add( selected_file_path );

                                // The intent carries no extras; the chosen path is left in
                                // FileList's selection for the cutter activity.
                                context.startActivity(new Intent(context.getActivity(), CutterActivity.class));
                                break;
                            case 2:
                                // merge

                                FileList.instance().selected_files.add( selected_file_path );

                                // Like cut, the merger activity starts with a selection that holds
                                // only this file.
                                context.startActivity(new Intent(context.getActivity(), MergerActivity.class));
                                break;
                        }

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


        // create dialog
        Dialog optionsDialog = dialogBuilder.create();

        // when window closes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // isDestroyed needs API 17, so older versions check isFinishing instead. In either
            // case the dialog is not shown for an unusable activity.
            if (MainActivityContext.instance().activity.isDestroyed()) {return;}
        } else {
            if (MainActivityContext.instance().activity.isFinishing()) {return;}
        }

        // show dialog
        optionsDialog.show();
    }

    /**
     * Linear scan with a case-insensitive match, so "A.WAV" matches a selected "a.wav".
     * isDirectorySelected in DirectoryAdapter uses contains and is case-sensitive.
     */
    public static boolean isSelected( String file_path ){
        ArrayList<String> files = FileList.instance().selected_files;
        for ( int a = 0; a < files.size(); a++ ){
            if ( file_path.equalsIgnoreCase( files.get(a) ) ){
                return true;
            }
        }
        return false;
    }

    private void generateRingtoneAdLocation(){

    }
}
