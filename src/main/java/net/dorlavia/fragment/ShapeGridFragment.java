/*
 * Lists the stored shapes in a horizontal list whose rows each hold three shape cells. Once the
 * activity exists it looks up the shape DAO and views, then loadShapes reads every shape and
 * installs a fresh adapter. Tapping a cell passes its shape to the host activity through the
 * listener captured in onAttach. Long pressing a user-created shape stores it in selectedShape and
 * opens a lazily built dialog that deletes it, then reloads the grid, or exports it to SVG and
 * reports the path in onSvgSaved. The button linking to more shapes is wired up but hidden.
 */
package net.dorlavia.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import java.util.HashMap;
import java.util.List;

import net.dorlavia.activity.BaseCameraActivity;
import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.Shape;
import net.dorlavia.task.SvgExporter;
import net.dorlavia.util.DatabaseHelper;
import net.dorlavia.util.Tracker;
import net.dorlavia.view.ShapeView;
import net.dorlavia.view.TextButton;

/**
 * A fragment showing the available shapes in a horizontal grid.
 * <p />
 * Activities containing this fragment should implement the {@link ShapeGridFragmentListener}
 * interface.
 */
public class ShapeGridFragment extends BaseFragment implements SvgExporter.OnSvgSavedListener {

    private HorizontalVariableListView listView;
    private View notLoadedNote;

    /**
     * Replaced on every loadShapes call, so it reflects the latest database read.
     */
    private ShapeGridAdapter adapter;
    private ShapeGridFragmentListener mListener;
    /**
     * Built on the first long press and reused afterwards.
     */
    private Dialog shapeDialog;
    /**
     * Set by the long-press listener just before the dialog opens, so the delete and export
     * buttons act on the last long-pressed shape.
     */
    private Shape selectedShape;
    private RuntimeExceptionDao<Shape, Integer> shapeDao;

    /**
     * Shapes per row; getView fills exactly three slots from the three-cell row layout, so this
     * must stay in step with both.
     */
    private static final int COLUMN_COUNT = 3;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ShapeGridFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shape_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((BaseCameraActivity) getActivity()).viewController.hideProgressBar();
        
        // Used only by the dialog's delete button; loadShapes reads through the helper instead.
        shapeDao = DatabaseHelper.getHelper(getActivity()).getShapeDao();

        listView = (HorizontalVariableListView) getView().findViewById(R.id.fragment_shape_list_view);

        notLoadedNote = getView().findViewById(R.id.fragment_shape_list_tv_not_loaded);

        // Must run after listView and notLoadedNote are looked up, since loadShapes writes to
        // both.
        loadShapes();
        
        TextButton getMoreShapesButton = (TextButton) getView().findViewById(R.id.fragment_shape_list_tb_get_more_shapes); 
        getMoreShapesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                launchGooglePlay();
            }
        });
        
        // Hidden right after its click handler is set, so making it visible is enough to enable
        // the store link.
        getMoreShapesButton.setVisibility(View.GONE);
   }

    /**
     * Returns the same dialog on every call after the first. The button handlers read
     * selectedShape when clicked rather than capturing it, so one dialog serves every shape.
     */
    private Dialog getShapeDialog() {
        if (shapeDialog == null) {
            shapeDialog = new Dialog(getActivity());
            shapeDialog.setTitle(getResources().getString(R.string.dialog_shape_options_title));
            shapeDialog.setContentView(R.layout.dialog_shape_actions);
            shapeDialog.setCanceledOnTouchOutside(true);

            shapeDialog.findViewById(R.id.dialog_shape_actions_bt_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    shapeDialog.dismiss();
                }
            });

            shapeDialog.findViewById(R.id.dialog_shape_actions_bt_delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row is deleted first, then loadShapes rebuilds the adapter from the
                    // database without the removed shape.
                    shapeDao.delete(selectedShape);
                    shapeDialog.dismiss();
                    Toast.makeText(getActivity(), getActivity().getString(R.string.shape_was_deleted), Toast.LENGTH_LONG).show();
                    loadShapes();
                }
            });

            shapeDialog.findViewById(R.id.dialog_shape_actions_bt_export_to_svg).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The export runs asynchronously and its result arrives later in onSvgSaved,
                    // which may be after this fragment has left its activity.
                    SvgExporter exporter = new SvgExporter(ShapeGridFragment.this.getActivity(), ShapeGridFragment.this);
                    exporter.saveAsync(selectedShape);
                    shapeDialog.dismiss();
                }

            });

        }

        return shapeDialog;
    }

    @Override
    public void onSvgSaved(String exportPath) {
        // The grid may have been closed while the export ran.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), getActivity().getString(R.string.shape_was_exported) + " " + exportPath, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads every shape and swaps in a new adapter. It hides the empty-state note when at least
     * one shape is found and does not make the note visible again.
     */
    private void loadShapes() {
        List<Shape> shapes = DatabaseHelper.getHelper(getActivity()).getAllShapes();

        if (shapes != null && shapes.size() > 0) {
            notLoadedNote.setVisibility(View.GONE);
        }


        adapter = new ShapeGridAdapter(shapes);
        listView.setAdapter(adapter);

    }

    /**
     * Adapter showing COLUMN_COUNT shapes per list row.
     */
    public class ShapeGridAdapter extends BaseAdapter {

        private List<Shape> list;

        /**
         * Keeps the list as given; row position p shows list indices 3p to 3p+2.
         */
        public ShapeGridAdapter(List<Shape> shapeList) {
            list = shapeList;
        }

        @Override
        public int getCount() {
            // Rounds up so a partly filled last row still appears: 7 shapes give ceil(7/3.0) = 3
            // rows, the third holding one shape, and 0 shapes give 0 rows.
            return (int) Math.ceil(list.size() / (double) COLUMN_COUNT);
        }

        @Override
        public Object getItem(int position) {
            // A row holds several shapes, so there is no single item; cells reach their shape
            // through the tag_shape view tag.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One listener is shared by every cell; it finds the tapped shape from the tag that
         * fillView sets.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Shape shape = (Shape) v.getTag(R.id.tag_shape);
                mListener.onShapeSelected(shape);
            }
        };

        private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Shape shape = (Shape) v.getTag(R.id.tag_shape);
                // Only user-created shapes get the delete and export dialog.
                if (shape.isCreatedByUser()) {
                    selectedShape = shape;
                    getShapeDialog().show();
                    return true;
                }

                // A long press that showed no dialog is left unconsumed, so the normal click
                // listener fires on release.
                return false;
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Index of this row's first shape: row 2 starts at 2*3 = 6 and covers indices 6, 7 and
            // 8.
            final int firstIndex = position * COLUMN_COUNT;

            View itemView = null;

            // A recycled row is reused as is; each of its three slots is then either refilled or
            // cleared below, so no shape or listener from its earlier position survives.
            if (convertView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.item_grid_shape_3, parent, false);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                itemView = convertView;
            }

            RelativeLayout rl1 = (RelativeLayout) itemView.findViewById(R.id.item_grid_shape_rl1);
            RelativeLayout rl2 = (RelativeLayout) itemView.findViewById(R.id.item_grid_shape_rl2);
            RelativeLayout rl3 = (RelativeLayout) itemView.findViewById(R.id.item_grid_shape_rl3);
            Shape shape;

            // A slot is filled only if its index is inside the list: with 7 shapes, row 2 fills
            // slot 1 with index 6 and clears slots 2 and 3.
            if (list.size() > firstIndex) {
                shape = list.get(firstIndex);
                fillView(rl1, shape);
            } else {
                clearView(rl1);
            }

            if (list.size() > firstIndex + 1) {
                shape = list.get(firstIndex + 1);
                fillView(rl2, shape);
            } else {
                clearView(rl2);
            }

            if (list.size() > firstIndex + 2) {
                shape = list.get(firstIndex + 2);
                fillView(rl3, shape);
            } else {
                clearView(rl3);
            }

            return itemView;
        }

        /**
         * Attaches both listeners and stores the shape under tag_shape, the tag the listeners read
         * back.
         */
        private void fillView(RelativeLayout itemView, Shape shape) {

            ShapeView shapeView = (ShapeView) itemView.findViewWithTag("shape_view");
            shapeView.setOnClickListener(onClickListener);
            shapeView.setOnLongClickListener(onLongClickListener);
            shapeView.setDrawLight(false);

            itemView.findViewWithTag("pro_batch").setVisibility(View.GONE);

            shapeView.setShape(shape);
            shapeView.setTag(R.id.tag_shape, shape);
        }

        /**
         * Empties a slot and removes its listeners, so tapping a blank cell does nothing and no
         * listener reads a missing tag.
         */
        private void clearView(RelativeLayout itemView) {
            ShapeView shapeView = (ShapeView) itemView.findViewWithTag("shape_view");

            itemView.findViewWithTag("pro_batch").setVisibility(View.GONE);

            shapeView.setShape(null);
            shapeView.setOnClickListener(null);
            shapeView.setOnLongClickListener(null);
        }

    }

    /**
     * Logs the event through Tracker, then opens the store page with an ACTION_VIEW intent.
     */
    protected void launchGooglePlay() {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("feature", "more shapes");
        Tracker.logEvent("goProYes", parameters);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.dorlavia.cutoutcamPro"));
        getActivity().startActivity(browserIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is swallowed, which leaves mListener null when the host does not implement
        // ShapeGridFragmentListener.
        try {
            mListener = (ShapeGridFragmentListener) activity;
        } catch (Exception e) {
        }

    }

    /**
     * Implemented by the host activity to receive the shape tapped in the grid.
     */
    public interface ShapeGridFragmentListener {

        public void onShapeSelected(Shape shape);

    }

}
