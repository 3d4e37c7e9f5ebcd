/*
 * Exercises CreateGroupActivity as user 1: naming a group, choosing a category, picking an image
 * from search or the gallery, cropping it in CropActivity and submitting it, then checking the
 * group the backend stored. setUp grants storage write permission before it builds the screen and
 * waits until the category list holds the 8 entries loaded from the server. Child screens are not
 * really launched: the test reads the intent the create screen started, builds that activity
 * itself and hands its result back with receiveResult, so the create screen's onActivityResult
 * runs just as it would after a real return.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.adapter.GalleryAdapter;
import com.renlavio.android.mobile.bebar.model.Group;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 creating a group and J19 cropping its image, as ana (1). */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupTest {

    private CreateGroupActivity a;

    @Before
    public void setUp() throws Exception {
        TestBackend.signIn(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        RecyclerView cats = (RecyclerView) a.findViewById(R.id.catRecycler);
        // Categories load asynchronously; the adapter may still be null on the first passes, hence
        // the null check.
        TestBackend.waitFor(() -> cats.getAdapter() != null && cats.getAdapter().getItemCount() == 8);
    }

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    private void nameAndCategory(String name) {
        ((EditText) a.findViewById(R.id.etGroupName)).setText(name);
        a.findViewById(R.id.tvChooseCatgory).performClick();
        RecyclerView cats = (RecyclerView) a.findViewById(R.id.catRecycler);
        // A RecyclerView creates no view holders until it has been measured and laid out, so it is
        // given a size before row 0 is looked up.
        cats.measure(0, 0);
        cats.layout(0, 0, 720, 1280);
        // Row 0 is "Music", which the backend later stores as category 1.
        cats.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root).performClick();
        a.findViewById(R.id.tvOk).performClick();
        assertEquals("Music", ((TextView) a.findViewById(R.id.tvChooseCatgory)).getText().toString());
    }

    /** Opens the crop screen the create screen started, crops and hands the result back. */
    private String crop() throws Exception {
        // Removes the started intent from the queue, so each crop call handles one launch.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), next.intent.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, next.intent).setup().get();
        // The OK button becomes visible only once the image has loaded into the crop view.
        TestBackend.waitFor(() -> crop.findViewById(R.id.ibOk).getVisibility() == View.VISIBLE);
        crop.findViewById(R.id.ibOk).performClick();
        assertTrue(crop.isFinishing());
        // Passes CropActivity's result code and intent back to the create screen as its activity
        // result.
        shadowOf(a).receiveResult(next.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return shadowOf(crop).getResultIntent().getStringExtra("cropped");
    }

    private static File png() throws Exception {
        // A 400 x 400 bitmap is written as a PNG to the cache directory; it serves as the picked
        // gallery file and as a ready-made crop result.
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void createsTheGroupWithASearchedImageAndOpensTheInvitations() throws Exception {
        EditText name = (EditText) a.findViewById(R.id.etGroupName);
        // With two characters the field shows the short-name error at once; the longer name
        // entered by nameAndCategory clears it.
        name.setText("Bl");
        assertEquals(a.getString(R.string.short_group_name), name.getError().toString());
        nameAndCategory("Blues Nights");
        assertNull(name.getError());

        a.findViewById(R.id.tvChooseImage).performClick();
        ((EditText) a.findViewById(R.id.etSearch)).setText("piano");
        a.findViewById(R.id.ibSearch).performClick();
        RecyclerView images = (RecyclerView) a.findViewById(R.id.images);
        // The backend answers the "piano" search with a single image.
        TestBackend.waitFor(() -> images.getAdapter().getItemCount() == 1);
        images.measure(0, 0);
        images.layout(0, 0, 720, 1280);
        View image = images.getChildAt(0).findViewById(R.id.image);
        // The tile gets its click listener only after its image has loaded, so clicking earlier
        // would do nothing.
        TestBackend.waitFor(image::hasOnClickListeners);
        image.performClick();
        crop();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivGroupAvatar).getVisibility());

        a.findViewById(R.id.tvDone).performClick();
        // Creating the group is asynchronous; the invitations screen is started only after the
        // server has answered.
        TestBackend.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult invite = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(InviteActivity.class.getName(), invite.intent.getComponent().getClassName());
        assertEquals(55057, invite.requestCode);
        Group created = invite.intent.getParcelableExtra("group");
        assertTrue(invite.intent.getBooleanExtra("newGroup", false));
        JSONObject bar = TestBackend.server.store().get("bars", created.getId());
        assertEquals("Blues Nights", bar.getString("name"));
        assertEquals(1, bar.getLong("category"));
        assertEquals(1, bar.getLong("owner"));
        // The avatar must have been uploaded, so its URL points into the backend's media path.
        assertTrue(bar.getString("avatar").startsWith(TestBackend.server.root() + "/media/f"));
    }

    @Test
    public void cropsAGalleryImageIntoTheFileItReturns() throws Exception {
        a.findViewById(R.id.tvChooseImage).performClick();
        a.findViewById(R.id.tvGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(22022, pick.requestCode);
        // The gallery result is returned as a file Uri to the PNG, which CropActivity then opens.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));

        File cropped = new File(crop());
        assertTrue(cropped.getPath().endsWith("DCIM/beBar/Group_cropped.png"));
        Bitmap saved = BitmapFactory.decodeFile(cropped.getPath());
        // The cropped side is the screen width minus 20 dp on each side; for example, a 720 px
        // width at density 2 gives 720 − 2 × 40 = 680.
        int side = a.getResources().getDisplayMetrics().widthPixels - 2 * Math.round(20 * a.getResources().getDisplayMetrics().density);
        assertEquals(side, saved.getWidth());
        assertEquals(side, saved.getHeight());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivGroupAvatar).getVisibility());
    }

    @Test
    public void aTakenNameIsRefused() throws Exception {
        nameAndCategory("jazz lovers");
        // Bypasses the picker and the crop by calling onActivityResult directly with a "cropped"
        // path, the same extra CropActivity returns.
        shadowOf(a).callOnActivityResult(33033, Activity.RESULT_OK, new Intent().putExtra("cropped", png().getPath()));
        a.findViewById(R.id.tvDone).performClick();
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.group_create_error_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // The count of type-1 groups owned by user 1 stays at one, so the refused name added
        // nothing to the store.
        assertEquals(1, TestBackend.server.store().where("bars", "owner", 1, "type", 1).size());
    }

    @Test
    public void aBatchOfImagesIsToldAsAllItsNewTiles() {
        GalleryAdapter gallery = new GalleryAdapter(a);
        gallery.addItems(Arrays.asList("/sdcard/a.png"));
        // The observer is registered after the first batch, so only the second batch is recorded:
        // two items inserted from index 1 give "+1x2".
        List<String> told = TestBackend.told(gallery);
        gallery.addItems(Arrays.asList("/sdcard/b.png", "/sdcard/c.png"));
        assertEquals(Arrays.asList("+1x2"), told);
    }
}
