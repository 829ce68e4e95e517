// Stand-in for the storage bucket: an embedded S3Proxy on http://127.0.0.1:18080 (no authentication) that serves
// a local folder through the jclouds "filesystem" store; each sub-folder is a bucket, each file an object whose
// key is its relative path and whose Last-Modified is the file's mtime (tests set dates with setLastModified).
// Keys that the app's S3 SDK sends encoded twice (e.g. "@") are decoded once more. The folder is deleted on close.
package com.obvetra.miniatlas.host;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.options.GetOptions;
import org.jclouds.blobstore.util.ForwardingBlobStore;

public class BucketServer implements AutoCloseable {
    public static final String ENDPOINT = "http://127.0.0.1:18080";
    /** Folder whose sub-folders are the buckets. */
    public final File root;
    private BlobStoreContext context;
    private S3Proxy proxy;

    public BucketServer() throws IOException {
        root = Files.createTempDirectory("buckets").toFile();
    }

    public BucketServer start() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", root.getAbsolutePath());
        context = ContextBuilder.newBuilder("filesystem").overrides(properties).build(BlobStoreContext.class);
        proxy = S3Proxy.builder().blobStore(new DecodingBlobStore(context.getBlobStore())).endpoint(URI.create(ENDPOINT)).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        return this;
    }

    /** Lays bucket {@code name} as a copy of the tree {@code from} (keys = relative paths); returns the bucket folder. */
    public File layBucket(String name, File from) throws IOException {
        Path to = new File(root, name).toPath();
        try (Stream<Path> paths = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    /** Lays bucket {@code name} from the app's assets (src/main/assets), the same tree the app bundles. */
    public File layAssets(String name) throws IOException {
        return layBucket(name, new File("src/main/assets"));
    }

    /** Lays the users bucket: moodle.txt with one "user,password" line per entry, as the app reads it. */
    public File layUsers(String name, Map<String, String> users) throws IOException {
        StringBuilder text = new StringBuilder();
        users.forEach((user, password) -> text.append(user).append(',').append(password).append('\n'));
        File file = file(name, "moodle.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The file behind object {@code key} of bucket {@code bucket}. */
    public File file(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    /**
     * The Android S3 SDK encodes some key characters twice ("@" goes out as %2540), so a key can arrive still
     * percent-encoded once; it is decoded here before the lookup ("+" stays "+").
     */
    private static class DecodingBlobStore extends ForwardingBlobStore {
        DecodingBlobStore(BlobStore blobStore) {
            super(blobStore);
        }

        private static String decode(String name) {
            return name.contains("%") ? URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8) : name;
        }

        @Override
        public BlobMetadata blobMetadata(String container, String name) {
            return super.blobMetadata(container, decode(name));
        }

        @Override
        public Blob getBlob(String container, String name, GetOptions options) {
            return super.getBlob(container, decode(name), options);
        }
    }

    @Override
    public void close() throws Exception {
        proxy.stop();
        context.close();
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
