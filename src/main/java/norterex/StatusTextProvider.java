/*
 * Builds an item's label from its node name. A parenthesised part is added when there is a source
 * path to show or the item is marked as a duplicate; both appear, joined by ", ", when both apply.
 */
package norterex;

class StatusTextProvider implements TextProvider {
   public String buildText(ChangeItem item) {
      String name = item.node().name();
      String origin = item.origin();
      StringBuilder details = new StringBuilder();
      String sourcePath = item.sourcePath().text();
      // The source path is shown only when an origin exists and differs from it.
      if(origin != null && !origin.equals(sourcePath)) {
         details.append(sourcePath);
      }

      if(item.duplicate()) {
         if(details.length() > 0) {
            details.append(", ");
         }

         details.append("duplicate!");
      }

      // With nothing to add, the bare name is returned. Example: name "a.txt", a differing origin,
      // source path "old/a.txt" and the duplicate flag give "a.txt (old/a.txt, duplicate!)".
      if(details.toString().equals("")) {
         if(name == null) {
            throw new IllegalStateException("@NotNull method must not return null");
         } else {
            return name;
         }
      } else {
         String text = name + " (" + details.toString() + ")";
         if(text == null) {
            throw new IllegalStateException("@NotNull method must not return null");
         } else {
            return text;
         }
      }
   }

   @Override
   public String getText(Object value) {
      return this.buildText((ChangeItem)value);
   }
}
