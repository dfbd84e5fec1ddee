/*
 * Shows a downsampled preview of the last saved composition and, when the share button is tapped,
 * uploads a scaled copy and a thumbnail to Parse as a publicly readable "Composition" object. The
 * upload is a chain of three background saves: thumbnail file, then image file, then the object.
 * Each step starts only from the previous step's success callback. Once the object is saved, its
 * share URL goes back to the caller as the activity result and the activity finishes. Checking the
 * Facebook box links the current Parse user to Facebook, and a failed link unchecks the box again.
 */
package net.dorlavia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.lib.Tools;
import net.dorlavia.util.Static;

public class ShareActivity extends Activity {

    private int photoId = 0;
    private boolean shareClicked = false;
    private boolean androidShareClicked = false;
    private String facebookAccessToken = "";
    private Activity context;
    private Button bShare;
    private CheckBox cbFacebookConnect;
    private AsyncTask<Void, Integer, Long> imageUploader;
    private ParseFile upload;
    private ParseFile uploadThumb;
    private ProgressDialog progressDialog;
    private TextView tbTitle;
    /**
     * getUrl appends "#pic/" and the object id, so an object id of "abc" gives this base followed
     * by "#pic/abc".
     */
    public static final String BASE_URL = "http://www.photoshare.example/net/";
    private ParseObject composition;

    private static final String TAG = "ShareActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        context = this;

        ImageView ivPreview = (ImageView) findViewById(R.id.ivPreview);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A sample size of 4 decodes a quarter of the width and height, so a 2400x1600 file
        // previews as 600x400 and uses about a sixteenth of the memory.
        options.inSampleSize = 4;

        bShare = (Button) findViewById(R.id.bShare);
        cbFacebookConnect = (CheckBox) findViewById(R.id.cbFacebookConnect);
        // Only checking the box acts; unchecking it does nothing.
        cbFacebookConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    facebookConnect();
                }
            }

        });
        tbTitle = (TextView) findViewById(R.id.tbTitle);

        final String lastCompositionPath = Tools.getPreference("lastCompositionPath", "", context);
        Bitmap bitmap = BitmapFactory.decodeFile(lastCompositionPath, options);
        ivPreview.setImageBitmap(bitmap);

        // Both upload copies are prepared once, before any tap, and the click handler captures
        // these final paths.
        final String scaledCompositionPath = Tools.getUploadImage(lastCompositionPath, this, 1200);
        final String thumbnailPath = Tools.getUploadImage(lastCompositionPath, this, 400);

        // Only exceptions thrown while wiring the listeners reach this catch; click handlers run
        // after onCreate has returned, so their exceptions are not caught here.
        try {
            bShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadImage(scaledCompositionPath, thumbnailPath);
                }
            });

            TextView txtShare = (TextView) findViewById(R.id.txtShare);
            txtShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

        } catch (Exception e) {
            Toast.makeText(this, "Error occured: " + e.getMessage(), Toast.LENGTH_LONG
            ).show();
        }
    }

    private void uploadImage(String scaledCompositionPath, String thumbnailPath) {
        // The file name is the last path segment, so "/a/b/c.jpg" gives "c.jpg"; the thumbnail
        // file gets the same name.
        String[] filepath = scaledCompositionPath.split("/");
        String filename = filepath[filepath.length - 1];
        upload = new ParseFile(filename, Tools.getByteArrayFromFile(scaledCompositionPath));
        uploadThumb = new ParseFile(filename, Tools.getByteArrayFromFile(thumbnailPath));
        // A new object is built for each upload, and its fields are filled in by the callbacks
        // below as each save succeeds.
        composition = new ParseObject("Composition");

        // Runs last. The object id exists only after this save, and quitActivity builds the result
        // URL from it, so the activity must not finish earlier. On failure the activity stays
        // open and says so.
        SaveCallback onCompositionSaved = new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // facebookShare runs before quitActivity, so it is called while the activity
                    // is still open.
                    if (cbFacebookConnect.isChecked()) {
                        facebookShare();
                    }
                    quitActivity();
                } else {
                    String msg = "error occured while uploading: " + e.getMessage();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.v(TAG, msg);
                }
            }
        };

        // The callbacks are declared in reverse order of execution because each one refers to the
        // next as a local variable, which must already be declared.
        SaveCallback onImageUploaded = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The image field is set only after the image file has saved; the thumbnail
                    // field was set in the previous step.
                    composition.put("file", upload);
                    composition.put("createdBy", ParseUser.getCurrentUser().getUsername());
                    composition.put("title", tbTitle.getText().toString());
                    ParseACL acl = new ParseACL(ParseUser.getCurrentUser());
                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                    acl.setPublicReadAccess(true);
                    composition.setACL(acl);
                    composition.saveInBackground(onCompositionSaved);
                    // The save above runs in the background, so this toast appears before
                    // onCompositionSaved reports the outcome.
                    String msg = "Upload done!";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.v(TAG, msg);
                } else {
                    String msg = "error occured while uploading: " + e.getMessage();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.v(TAG, msg);
                }
            }
        };

        SaveCallback onThumbnailUploaded = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    composition.put("thumbnail", uploadThumb);
                    upload.saveInBackground(onImageUploaded);
                } else {
                    String msg = "error occured while uploading: " + e.getMessage();
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    Log.v(TAG, msg);
                }
            }
        };

        // The chain starts here; nothing else is saved unless the thumbnail upload succeeds.
        uploadThumb.saveInBackground(onThumbnailUploaded);
    }

    private void facebookShare() {
    }

    private String getUrl(ParseObject _composition) {
        return BASE_URL + "#pic/" + _composition.getObjectId();
    }

    private void facebookConnect() {
        final ArrayList<String> permissions = new ArrayList<String>();
        permissions.add("publish_stream");
        // An already linked user is left as is, and the box stays checked.
        if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseFacebookUtils.link(ParseUser.getCurrentUser(), permissions, context, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex != null) {
                        // Unchecking fires the listener with false, which does nothing, so this
                        // cannot loop back into facebookConnect.
                        cbFacebookConnect.setChecked(false);
                    }
                }
            });
        }
    }

    private void quitActivity() {
        Intent resultIntent = new Intent();
        // The object id used by getUrl exists only after the composition save, which is why this
        // runs from onCompositionSaved.
        resultIntent.putExtra(Static.EXTRA_URL, getUrl(composition));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void publishImageAndAndroidShare() {
        // Shares a plain-text link built from photoId, not the uploaded composition URL.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "http://photoserver.example/photos/" + photoId);
        share.putExtra(Intent.EXTRA_SUBJECT, "cut out with CutoutCam");
        // createChooser shows the app picker every time instead of using a default handler.
        startActivity(Intent.createChooser(share, "Share Image"));
    }


}
