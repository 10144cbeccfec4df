/*
 * JGit FS subclass that reports no execute support and case-insensitive names. It refuses changes
 * to the executable bit and lock-file commit retries, and it returns null for a new instance, the
 * git executable and shell process builders.
 */
package norterex;

import java.io.File;

import org.eclipse.jgit.util.FS;

// File system view without executable bits and without the ability to run external processes.
final class NonExecutableFS extends FS {
   @Override
   public boolean supportsExecute() {
      return false;
   }

   public boolean isCaseSensitive() {
      return false;
   }

   public boolean canExecute(File file) {
      return false;
   }

   public boolean setExecute(File file, boolean canExecute) {
      return false;
   }

   public boolean retryFailedLockFileCommit() {
      return false;
   }

   public FS newInstance() {
      return null;
   }

   protected File discoverGitExe() {
      return null;
   }

   public ProcessBuilder runInShell(String command, String[] args) {
      return null;
   }
}
