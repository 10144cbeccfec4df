/*
 * Holds the pull options and stores them as five named properties. writeTo writes each field under
 * its own key, and readFrom reads the same keys, using the current field value as the default for
 * each. A missing key therefore keeps whatever value the instance already had. Initial values: no
 * text encoding, pruning on, always-fetch for submodules off, and submodule initialize and update
 * taken from bootstrap settings.
 */
package norterex;

public final class PullSettings implements Persistable {
   private String textEncoding;
   private boolean pruneObsoleteRemoteTrackingBranches = true;
   private boolean submoduleFetchAlways;
   /**
    * The lookup of the hyphenated key supplies the default for the lookup of the camel-case key,
    * and true is the default at the end of that chain.
    */
   private boolean submoduleInitializeNew = Bootstrap.getBoolean("pull.initializeSubmoduleDefault", Bootstrap.getBoolean("pull.initialize-submodule-default", true));
   /**
    * Uses the same two-key chain as the field above, with the update keys instead of the
    * initialize keys.
    */
   private boolean submoduleUpdate = Bootstrap.getBoolean("pull.updateSubmoduleDefault", Bootstrap.getBoolean("pull.update-submodule-default", true));

   public String getTextEncoding() {
      return this.textEncoding;
   }

   public void setTextEncoding(String textEncoding) {
      this.textEncoding = textEncoding;
   }

   public boolean isPruneObsoleteRemoteTrackingBranches() {
      return this.pruneObsoleteRemoteTrackingBranches;
   }

   public void setPruneObsoleteRemoteTrackingBranches(boolean pruneObsoleteRemoteTrackingBranches) {
      this.pruneObsoleteRemoteTrackingBranches = pruneObsoleteRemoteTrackingBranches;
   }

   public boolean isSubmoduleFetchAlways() {
      return this.submoduleFetchAlways;
   }

   public void setSubmoduleFetchAlways(boolean submoduleFetchAlways) {
      this.submoduleFetchAlways = submoduleFetchAlways;
   }

   public boolean isSubmoduleInitializeNew() {
      return this.submoduleInitializeNew;
   }

   public void setSubmoduleInitializeNew(boolean submoduleInitializeNew) {
      this.submoduleInitializeNew = submoduleInitializeNew;
   }

   public boolean isSubmoduleUpdate() {
      return this.submoduleUpdate;
   }

   public void setSubmoduleUpdate(boolean submoduleUpdate) {
      this.submoduleUpdate = submoduleUpdate;
   }

   @Override
   public void writeTo(PropertyWriter writer) {
      if(writer == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      // These key names must stay identical to those in readFrom. Otherwise a saved value is not
      // read back, and the field keeps its default.
      writer.writeString("textEncoding", this.textEncoding);
      writer.writeBoolean("pruneObsoleteRemoteTrackingBranches", this.pruneObsoleteRemoteTrackingBranches);
      writer.writeBoolean("submoduleFetchAlways", this.submoduleFetchAlways);
      writer.writeBoolean("submoduleInitializeNew", this.submoduleInitializeNew);
      writer.writeBoolean("submoduleUpdate", this.submoduleUpdate);
   }

   @Override
   public void readFrom(PropertyReader reader) throws PersistenceException {
      if(reader == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      // Each read passes the field's value before the call, so values from the field initializers
      // survive when a key is absent.
      this.textEncoding = reader.readString("textEncoding", this.textEncoding);
      this.pruneObsoleteRemoteTrackingBranches = reader.readBoolean("pruneObsoleteRemoteTrackingBranches", this.pruneObsoleteRemoteTrackingBranches);
      this.submoduleFetchAlways = reader.readBoolean("submoduleFetchAlways", this.submoduleFetchAlways);
      this.submoduleInitializeNew = reader.readBoolean("submoduleInitializeNew", this.submoduleInitializeNew);
      this.submoduleUpdate = reader.readBoolean("submoduleUpdate", this.submoduleUpdate);
   }
}
