/*
 * Exposes a Flag as a FlagSource, reading the flag's current value on every isEnabled call.
 */
package norterex;

public final class FlagAdapter implements FlagSource {
   private final Flag flag;

   public FlagAdapter(Flag flag) {
      this.flag = flag;
   }

   @Override
   public boolean isEnabled() {
      return this.flag.get();
   }
}
