/*
 * Gives fragments the Composition DAO once the host activity exists, and lets them show or hide
 * the activity's progress bar.
 */
package net.dorlavia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.Composition;
import net.dorlavia.util.DatabaseHelper;

public class BaseFragment extends Fragment {

    protected RuntimeExceptionDao<Composition, Integer> compositionDao;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetched here rather than in the constructor because getActivity() is only set once the
        // fragment is attached, so subclasses must call super before using compositionDao.
        compositionDao = DatabaseHelper.getHelper(getActivity()).getCompositionDao();
    }

    protected void showProgressBar() {
        // Looks the bar up in the activity's layout, not the fragment's, so the host layout must
        // contain progress_bar.
        getActivity().findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    protected void hideProgressBar() {
        getActivity().findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

}
