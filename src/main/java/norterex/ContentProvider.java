package norterex;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * The program's handle on one repository directory.
 */
public final class ContentProvider {
    private final RepoContext context;

    /**
     * Opens the repository of the directory (a work tree or a bare repository). When its
     * core.fileMode is false it is reopened on a file system without executable bits.
     */
    public ContentProvider(File directory) throws ReadException {
        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(directory).setMustExist(true);
            if (builder.getGitDir() == null) {
                builder.setGitDir(directory);
            }
            Repository repository = builder.build();
            if (!repository.getConfig().getBoolean(ConfigConstants.CONFIG_CORE_SECTION, ConfigConstants.CONFIG_KEY_FILEMODE, true)) {
                repository.close();
                repository = builder.setFS(new NonExecutableFS()).build();
            }
            this.context = new RepoContext(repository);
        } catch (IOException | IllegalArgumentException e) {
            throw new ReadException("'" + directory + "' is no Git repository.", e.getMessage());
        }
    }

    public RepoContext getContext() {
        return context;
    }

    public ContentStreams streams() {
        return new ContentStreams(context.getRepository());
    }
}
