/*
 * Switches the activity between the flat WAV list and the directory view. Each onCreateView builds
 * one WavListFragment and one DirectoryFragment and shows the file list first. Both open methods
 * use the activity's support fragment manager rather than a child manager, so the swap happens in
 * the activity's fragment_container.
 */
package grant.wav.to.mp3.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.MainActivityContext;

/**
 * getList and getDirectoryList return the instances built by the most recent onCreateView.
 */
public class FileDisplayOptionsFragment extends Fragment {
    View view;
    WavListFragment fileListFragment;
    DirectoryFragment directoryFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_options, container, false);

        fileListFragment = new WavListFragment();
        directoryFragment = new DirectoryFragment();
        openFileList();
        return view;
    }

    public WavListFragment getList() {
        return fileListFragment;
    }

    public DirectoryFragment getDirectoryList() {
        return directoryFragment;
    }

    /**
     * openFileList and openDirectory differ only in the fragment placed into fragment_container.
     * Each removes the file list within the same transaction, and both do nothing when the
     * activity returns no fragment manager.
     */
    public void openFileList() {
        FragmentManager fragment_manager = MainActivityContext.instance().activity.getSupportFragmentManager();
        if(fragment_manager != null) {
            FragmentTransaction transaction = fragment_manager.beginTransaction();
            transaction.remove(fileListFragment);
            transaction.replace(R.id.fragment_container, fileListFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    public void openDirectory() {
        FragmentManager fragment_manager = MainActivityContext.instance().activity.getSupportFragmentManager();
        if(fragment_manager != null) {
            FragmentTransaction transaction = fragment_manager.beginTransaction();
            transaction.remove(fileListFragment);
            transaction.replace(R.id.fragment_container, directoryFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }
}
