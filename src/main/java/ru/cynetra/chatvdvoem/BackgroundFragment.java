/*
 * Lets the user pick a chat background from image previews. onCreateView reads the current choice
 * from the default shared preferences key "background" and passes it to ImagePreviewAdapter, with
 * this fragment as listener. onImageSelected stores the picked path under the same key and leaves
 * the screen.
 */
package ru.cynetra.chatvdvoem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class BackgroundFragment extends Fragment implements ImagePreviewListener {

    private SharedPreferences sp;
    private ListView imagesList;
    private ImagePreviewAdapter adapter;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a ChatActivity, because its support action bar and fragment manager are
        // used below.
        ChatActivity activity = (ChatActivity) getActivity();
        Context context = activity.getApplicationContext();
        ActionBar actionBar = activity.getSupportActionBar();
        fm = activity.getSupportFragmentManager();

        actionBar.setTitle(R.string.title_activity_background);
        actionBar.setSubtitle(null);

        View rootView = inflater.inflate(R.layout.activity_background, null);

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        imagesList = rootView.findViewById(R.id.imagesList);
        // When nothing has been saved yet, the image from Utils.getDefaulfBmp is shown as the
        // current selection.
        final String defaultImage = Utils.getDefaulfBmp(getResources());
        String background = sp.getString("background", defaultImage);
        adapter = new ImagePreviewAdapter(activity, background, this);
        imagesList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onImageSelected(String assetPath) {
        sp.edit().putString("background", assetPath).commit();
        // commit writes synchronously, so the value is saved before the pop. The pop removes back
        // stack entries down to and including the one named "1", and does nothing if no entry has
        // that name.
        fm.popBackStackImmediate("1", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
