/*
 * Tests FilteredStreamSource and ContentProvider against a real repository. The first test gives
 * a.txt different head, index and working tree content and checks that each filter reads its own
 * version. It also checks that an untracked file has only a working tree source, and that a failed
 * read surfaces as IOException caused by ReadException. The second test checks that a repository
 * with core.filemode false opens on NonExecutableFS, so an execute-bit change is not listed.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilteredStreamSourceTest {
    @TempDir
    File dir;

    /**
     * Reads the whole stream as UTF-8 and closes it, even when reading fails.
     */
    static String read(StreamSource source) throws IOException {
        try (InputStream in = source.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void readsEachVersionAndTurnsReadFailuresIntoIOException() throws Exception {
        try (Git git = Git.init().setDirectory(dir).call()) {
            ChangeItemTest.write(dir, "a.txt", "head");
            git.add().addFilepattern("a.txt").call();
            git.commit().setMessage("first").call();
            // a.txt ends with three contents: "head" committed, "index" staged and "work" on disk.
            ChangeItemTest.write(dir, "a.txt", "index");
            git.add().addFilepattern("a.txt").call();
            ChangeItemTest.write(dir, "a.txt", "work");
            ChangeItemTest.write(dir, "u.txt", "untracked");
        }
        ContentProvider provider = new ContentProvider(dir);
        ReviewPath a = ReviewPath.parse("a.txt");
        assertEquals("head", read(FilteredStreamSource.create(provider, a, StreamFilter.HEAD)));
        assertEquals("index", read(FilteredStreamSource.create(provider, a, StreamFilter.INDEX)));
        assertEquals("work", read(FilteredStreamSource.create(provider, a, StreamFilter.WORKING_TREE)));
        ReviewPath u = ReviewPath.parse("u.txt");
        // An untracked file has no head or index version, so create returns null for those two
        // filters.
        assertNull(FilteredStreamSource.create(provider, u, StreamFilter.HEAD));
        assertNull(FilteredStreamSource.create(provider, u, StreamFilter.INDEX));
        StreamSource untracked = FilteredStreamSource.create(provider, u, StreamFilter.WORKING_TREE);
        // The source is created while u.txt exists and is read only after the file is deleted, so
        // the failure comes from reading, not from create.
        new File(dir, "u.txt").delete();
        IOException e = assertThrows(IOException.class, () -> read(untracked));
        assertInstanceOf(ReadException.class, e.getCause());
    }

    @Test
    void repositoryWithoutFileModeOpensOnNonExecutableFS() throws Exception {
        try (Git git = Git.init().setDirectory(dir).call()) {
            ChangeItemTest.write(dir, "run.sh", "echo\n");
            git.add().addFilepattern("run.sh").call();
            git.commit().setMessage("first").call();
            StoredConfig config = git.getRepository().getConfig();
            config.setBoolean("core", null, "filemode", false);
            config.save();
        }
        // With filemode off, setting the execute bit must not make run.sh a change; only the
        // untracked new.txt is expected.
        new File(dir, "run.sh").setExecutable(true);
        ChangeItemTest.write(dir, "new.txt", "new");
        RepoContext context = new ContentProvider(dir).getContext();
        assertInstanceOf(NonExecutableFS.class, context.getRepository().getFS());
        List<ChangeItem> rows = ChangeItem.fromWorkingTree(context.getRepository());
        assertEquals(List.of("new.txt"), rows.stream().map(r -> r.node().path()).toList());
    }
}
