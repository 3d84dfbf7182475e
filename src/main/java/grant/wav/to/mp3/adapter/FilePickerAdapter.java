/*
 * Shows the files picked for a batch in BatchPickerActivity. Each row has name, date, size, a play
 * button and a delete button. On legacy devices entries are plain paths; otherwise they are
 * content URI strings, and both row binding and the delete prompt branch on
 * DeviceInfo.isLegacyDevice() to read the name. Delete opens a confirmation dialog. On yes, the
 * activity removes the entry by position, the list scrolls to the row above, and a toast names the
 * file. One position past the files is bound as an invisible card.
 */
package grant.wav.to.mp3.adapter;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.wav.to.mp3.BatchPickerActivity;
import grant.wav.to.mp3.MediaPlayerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.FileUtility;
import grant.wav.to.mp3.utility.MenuOptions;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FilePickerAdapter extends RecyclerView.Adapter<FilePickerAdapter.ViewHolder> {
    /**
     * Set in onAttachedToRecyclerView; the delete confirmation uses its layout manager to scroll.
     */
    RecyclerView rv;
    BatchPickerActivity context = null;
    /**
     * Shares the activity's list reference; within this adapter, removals go through
     * context.removeFile.
     */
    ArrayList<String> files = new ArrayList<>();

    public FilePickerAdapter( BatchPickerActivity context, ArrayList<String> files ) {
        this.files = files;
        this.context = context;

        generateRingtoneAdLocation();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv = null;
        ImageView file_image;
        TextView file_name = null;
        TextView file_path = null;
        TextView file_size = null;
        TextView file_length = null;

        ImageView play;
        FloatingActionButton delete;

        ViewHolder(View v) {
            super(v);

            cv = v.findViewById(R.id.cv);
            play = v.findViewById(R.id.play);
            file_name = v.findViewById(R.id.file_name);
            file_size = v.findViewById(R.id.file_size);
            file_path = v.findViewById(R.id.file_path);
            file_length = v.findViewById(R.id.file_length);
            delete = v.findViewById(R.id.delete);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.rv = recyclerView;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_picker, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final FilePickerAdapter.ViewHolder holder, final int i) {

        // The extra position from getItemCount lands here; it is hidden and gets no listeners.
        if (i < files.size()) {
            holder.cv.setVisibility(View.VISIBLE);
        }
        else{
            holder.cv.setVisibility(View.INVISIBLE);
            return;
        }

        final String FILE_PATH = files.get(i);

        if ( DeviceInfo.isLegacyDevice() ){
            // FilenameUtils.getName keeps the part after the last slash or backslash, e.g.
            // "/sd/rec.wav" gives "rec.wav".
            String name =  FilenameUtils.getName( FILE_PATH );
            holder.file_name.setText("" + name);
            holder.file_length.setText("" + FileUtility.getFileDate( context, FILE_PATH ));
            holder.file_size.setText("" + FileHelper.getFileSize(FILE_PATH));
        }
        else{
            // On this branch, the date comes from DocumentFile.lastModified() formatted by
            // FileHelper, not from FileUtility.getFileDate as on legacy devices.
            Uri uri = Uri.parse( files.get(i) );
            DocumentFile file = DocumentFile.fromSingleUri( context, uri);

            String name = file.getName();

            holder.file_name.setText("" + name);
            holder.file_length.setText("" + FileHelper.getFormattedDate(context, file.lastModified()));
            holder.file_size.setText("" + FileHelper.getFileSize(file));
        }

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                // The play button hides for 50 ms before the audio player opens, as tap feedback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        MenuOptions.playMediaFile(context, FILE_PATH, MediaPlayerActivity.MediaType.AUDIO);
                    }
                }, 50);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        // The dialog gets the index i that this row had when it was bound.
                        deleteFileDialog(i);
                    }
                }, 50);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One slot follows the files and is bound as an invisible card, so an empty list still
        // reports 1.
        return files.size()+1;
    }

    /**
     * Only swaps the reference; the adapter is not notified here.
     */
    public void setFiles(ArrayList<String> files){
        this.files = files;
    }

    /**
     * Reads the display name for the position, then skips the dialog if the activity or the main
     * activity is missing or the activity's window is gone. The name is HTML-escaped before it is
     * wrapped in bold and quote marks, so markup characters appear literally. For example,
     * "a<b>.wav" shows as plain text, not bold.
     */
    public void deleteFileDialog(final int position) {

        String name = "";

        if ( DeviceInfo.isLegacyDevice() ){
            name = FilenameUtils.getName( files.get( position ) );
        }
        else{
            Uri uri = Uri.parse( files.get(position) );
            DocumentFile file = DocumentFile.fromSingleUri( context, uri);
            name = file.getName();
        }


        // The main activity's resources supply every prompt string, so no dialog is built without
        // it.
        if ( context == null ){
            return;
        }

        if ( MainActivityContext.instance().activity == null ){
            return;
        }

        final String file_name = name;

        // set message
        Spanned message = Html.fromHtml(MainActivityContext.instance().
                activity.getResources().getString(R.string.prompt_remove_1) + " <b>''" + Html.escapeHtml(String.valueOf(name)) + "''" + "</b> " +
                MainActivityContext.instance().
                        activity.getResources().getString(R.string.prompt_remove_2) + " ?");

        // when window closes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // isDestroyed needs API 17, so older versions check isFinishing instead; either case
            // skips the dialog.
            if (context.isDestroyed()) {return;}
        } else {
            if (context.isFinishing()) {return;}
        }

        // remove dialog
        AlertDialog removeNoticeDialog = new AlertDialog.Builder( context )
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(MainActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(MainActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The activity removes the entry by index, and the list then scrolls to
                        // the row before it. For example, deleting position 3 scrolls to 2.
                        context.removeFile( position );
                        rv.getLayoutManager().scrollToPosition( position-1 );
                        // The toast uses file_name, captured before removal.
                        String message = "''" + file_name + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
                        Toast.makeText(MainActivityContext.instance().activity, message, Toast.LENGTH_SHORT).show();
                    }
                }).create();

        // show remove notice dialog
        removeNoticeDialog.show();
    }

    private void generateRingtoneAdLocation() {
    }
}
