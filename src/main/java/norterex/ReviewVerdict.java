/*
 * Three named review verdicts; the private constructor permits no others, and summaries look them
 * up by name.
 */
package norterex;

public class ReviewVerdict extends NamedEnum {
  public static final ReviewVerdict neutral = new ReviewVerdict("neutral");
  public static final ReviewVerdict approved = new ReviewVerdict("approved");
  public static final ReviewVerdict rejected = new ReviewVerdict("rejected");

  private ReviewVerdict(String name) {
    super(name);
  }
}
