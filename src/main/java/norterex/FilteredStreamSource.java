/*
 * Opens input streams for one repository entry through one filter. The create method returns null
 * when the repository's stream access does not accept the entry and filter pair. openStream opens
 * a new stream on each call and reports read failures as IOException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public final class FilteredStreamSource implements StreamSource {
   private final StreamFilter filter;
   private final ContentProvider repository;
   private final ReviewPath entry;

   /**
    * Returns null instead of throwing, so callers must check the result before using it.
    */
   public static FilteredStreamSource create(ContentProvider repository, ReviewPath entry, StreamFilter filter) {
      if(!repository.streams().accepts(entry, filter)) {
         return null;
      } else {
         return new FilteredStreamSource(repository, entry, filter);
      }
   }

   private FilteredStreamSource(ContentProvider repository, ReviewPath entry, StreamFilter filter) {
      this.repository = repository;
      this.entry = entry;
      this.filter = filter;
   }

   @Override
   @SneakyThrows
   public InputStream openStream() {
      InputStream stream;
      try {
         stream = this.repository.streams().open(this.entry, this.filter);
      } catch (ReadException e) {
         // The ReadException becomes an IOException with the same message and the original as its
         // cause. @SneakyThrows lets this checked exception escape even though openStream declares
         // none.
         IOException ioException = new IOException(e.getMessage());
         ioException.initCause(e);
         throw ioException;
      }

      // A null stream from the repository causes an IllegalStateException instead of being
      // returned.
      if(stream == null) {
         throw new IllegalStateException("@NotNull method must not return null");
      } else {
         return stream;
      }
   }
}
