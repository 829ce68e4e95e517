package com.obvetra.miniatlas;

import android.app.Application;

import com.obvetra.miniatlas.activities.BookActivity;
import com.obvetra.miniatlas.data.DataModel;
import com.obvetra.miniatlas.host.BucketServer;
import com.obvetra.miniatlas.host.Host;
import com.obvetra.miniatlas.utilities.SharedPreferencesUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/**
 * Test fixture: the bucket stand-in serving the sample content, and the home screen after a first start whose
 * conditions, province and professional question were already answered, with the content downloaded by the app.
 */
public final class ContentFixture implements AutoCloseable {

    public final BucketServer bucket;
    public final ActivityController<BookActivity> home;

    private ContentFixture(BucketServer bucket, ActivityController<BookActivity> home) {
        this.bucket = bucket;
        this.home = home;
    }

    /** Home screen with the sample content downloaded, for a standard or a professional user. */
    public static ContentFixture home(boolean professional) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BucketServer bucket = new BucketServer().start();
        bucket.layAssets(app.getString(R.string.amazon_bucket));
        try {
            Host.newProcess();
            SharedPreferencesUtils.saveConditionsAccepted(app);
            SharedPreferencesUtils.saveProvinceSelected(app, "Madrid");
            DataModel.getInstance().setProfessional(professional, true);
            ActivityController<BookActivity> home = Robolectric.buildActivity(BookActivity.class).setup();
            assertTrue("content downloaded", Host.idleUntil(() -> !DataModel.getInstance().getBooks().isEmpty()
                    && home.get().findViewById(R.id.download).getVisibility() != android.view.View.VISIBLE, 20000));
            // The last transfers, and the notice the app posts a second after each batch, settle before the test.
            long written;
            do {
                written = bytes(app.getExternalFilesDir(null).toPath());
                Host.idleFor(1500);
            } while (bytes(app.getExternalFilesDir(null).toPath()) != written);
            return new ContentFixture(bucket, home);
        } catch (Exception | AssertionError e) {
            bucket.close();
            throw e;
        }
    }

    private static long bytes(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.mapToLong(file -> file.toFile().length()).sum();
        }
    }

    @Override
    public void close() throws Exception {
        bucket.close();
    }
}
