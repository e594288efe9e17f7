/*
 * Robolectric tests for the album and image pickers, the preview screen and
 * MediaScanner.insertMedia. They run against GalleryImages, a content provider registered under
 * the media store authority that serves a static list of rows. Each test starts with those rows
 * and the locker images emptied and ends by resetting the static selection state. The two reload
 * tests change the rows, fire the screen's content observer and check that the list keeps its old
 * count until the main looper runs what the loader thread posted.
 */
package pe.talrolor.calculatorvault.ImageSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.talrolor.calculatorvault.ImageSelect.model.MediaItem;
import pe.talrolor.calculatorvault.R;
import pe.talrolor.calculatorvault.Screens;
import pe.talrolor.calculatorvault.audiobrowser.ImagesFragment;

/** The gallery pickers, the preview and the media store entries of the image locker. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickersTest {

    @Before
    public void galleryWithImages() {
        GalleryImages.rows.clear();
        // The lockers' tests leave the last preview's items here.
        MediaScanner.lockerImages.clear();
        // Registered under MediaStore.AUTHORITY so the screens' media store queries and inserts
        // reach the fake rows.
        Robolectric.setupContentProvider(GalleryImages.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void resetStatics() {
        // These statics outlive a test, so they are reset to keep tests independent of their
        // order.
        MediaScanner.lockerImages.clear();
        MediaScanner.selectedImages.clear();
        MediaScanner.selectedIndex = -1;
        ImagesFragment.selectedPosition = 0;
    }

    @Test
    public void aMediaChangeRefillsTheAlbumListOnTheMainThread() throws Exception {
        image(1, "Camera/a.jpg");
        image(2, "Download/b.jpg");
        AlbumSelectActivity albums = Robolectric.buildActivity(AlbumSelectActivity.class).setup().get();
        RecyclerView list = (RecyclerView) albums.findViewById(R.id.album_recycler);
        Screens.waitFor(() -> list.getAdapter() != null);

        // Dropping b.jpg leaves one bucket, so the album count should fall from 2 to 1.
        GalleryImages.rows.remove(1);
        reloadOffTheMainThread(albums, "loadThread");
        // Still 2 after the loader thread ended, showing the adapter is only changed through the
        // main looper, which idle() then runs.
        assertEquals(2, list.getAdapter().getItemCount());
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aMediaChangeRefillsTheAlbumsImagesOnTheMainThread() throws Exception {
        image(1, "Camera/a.jpg");
        // Both files are in bucket 1, named Camera after their folder, so the picker opened on
        // "Camera" lists two images.
        image(1, "Camera/b.jpg");
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class).putExtra("album", "Camera"))
                .setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.grid_view_image_select);
        Screens.waitFor(() -> grid.getAdapter() != null);

        GalleryImages.rows.remove(1);
        reloadOffTheMainThread(picker, "worker");
        assertEquals(2, grid.getAdapter().getCount());
        idle();
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void thePreviewOpensOnTheTappedImageWhenAFolderFollowsIt() {
        MediaScanner.lockerImages.add(new MediaItem("/vault/a.jpg", true, "a.jpg", true));
        MediaScanner.lockerImages.add(new MediaItem("/vault/b.jpg", true, "b.jpg", true));
        // A folder entry placed after the two chosen images.
        MediaScanner.lockerImages.add(new MediaItem("/vault/trip", false, "trip", false));
        MediaScanner.lockerImages.get(0).selected = true;
        MediaScanner.lockerImages.get(1).selected = true;
        ImagesFragment.selectedPosition = 1;
        MediaScanner.selectedIndex = 1;

        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class).setup().get();

        assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("b.jpg", ((TextView) preview.findViewById(R.id.txtImgName)).getText().toString());
    }

    @Test
    public void anImageAddedToTheMediaStoreIsDatedInSeconds() {
        // Seconds since the epoch; a value in milliseconds would fall above the upper bound
        // checked below.
        long before = System.currentTimeMillis() / 1000;
        MediaScanner.insertMedia(RuntimeEnvironment.getApplication(), new File("/sdcard/DCIM/a.jpg"), "image/*");
        long added = GalleryImages.inserted.getAsLong(MediaStore.Images.Media.DATE_ADDED);
        assertTrue(added >= before && added <= System.currentTimeMillis() / 1000);
    }

    /** A file in shared storage and its media store row in the bucket of its folder. */
    private static void image(long bucket, String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        FileUtils.writeStringToFile(file, "image");
        // Row layout: bucket id, the parent folder's name as album name, and the absolute path.
        GalleryImages.rows.add(new Object[]{bucket, file.getParentFile().getName(), file.getAbsolutePath()});
    }

    /**
     * Reports a change of the images to the screen's observer, whose one task on the main thread starts
     * its loader, and waits for the loader thread to end while the main thread has not yet run what the
     * loader posted to it.
     */
    private static void reloadOffTheMainThread(Activity screen, String loaderField) throws Exception {
        // Clears earlier tasks so runOneTask below runs the observer's task and nothing else; the
        // loader thread is then read by reflection and joined for up to ten seconds, leaving its
        // posted result queued.
        idle();
        screen.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).runOneTask();
        Field loader = screen.getClass().getDeclaredField(loaderField);
        loader.setAccessible(true);
        ((Thread) loader.get(screen)).join(10000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The images of a media store: rows of bucket id, album name and path; remembers the last insert. */
    public static class GalleryImages extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the requested projection, whatever it is.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ids are list indices, so they shift after a row is removed.
            for (int id = 0; id < rows.size(); id++) {
                Object[] image = rows.get(id);
                // Any selection args filter by album name against args[0]; the selection string
                // itself is ignored.
                if (args != null && !args[0].equals(image[1])) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Any column not listed here gets the file name.
                    row[i] = column.equals(MediaStore.Images.Media.BUCKET_ID) ? image[0]
                            : column.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? image[1]
                            : column.equals(MediaStore.Images.Media.DATA) ? image[2]
                            : column.equals(MediaStore.Images.Media._ID) ? (Object) (long) id
                            : new File((String) image[2]).getName();
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only records the values; the returned Uri is null.
            inserted = values;
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
