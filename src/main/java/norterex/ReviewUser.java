/*
 * Holds one review user's login, display name, contact and aliases, and converts the user to and
 * from stored notes. fromNotes rebuilds a user from notes that share one sub path. save writes a
 * user back and skips the write when the stored note already holds the same values. A user built
 * by create or createWith has no note, so saving it adds a new note instead of updating one.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewUser {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.review");
  
  @NotNull
  public static ReviewUser create() {
    return new ReviewUser(null);
  }
  
  @NotNull
  public static ReviewUser createWith(
      @NotNull String login,
      String name,
      String contact,
      @NotNull List aliases) {
    ReviewUser user = new ReviewUser(null);
    user.setName(name);
    user.setLogin(login);
    user.setContact(contact);
    user.aliases.addAll(aliases);
    
    return user;
  }
  
  @Nullable
  public static ReviewUser fromNotes(@NotNull Collection notes) {
    // The note first in path order supplies the login, name and contact; notes must be non-empty,
    // and every other note must share this note's sub path, as checked below.
    PullRequestData note = (PullRequestData)Iterables.sorted(notes, SortOrders.BY_PATH).get(0);
    ReviewPath path = Checks.notNull(note.getSubPath());
    if (!path.getSegments().isValid()) {
      LOG.warn("Invalid note path '" + path + "'.");
      return null;
    }
    
    PropertyBag properties = note.getContents();

    ReviewUser user = new ReviewUser(note);
    user.setLogin(path.getLogin());
    user.setName(properties.getProperty("name"));
    user.setContact(properties.getProperty("contact"));
    
    Set aliases = new HashSet();
    for (Iterator i = notes.iterator(); i.hasNext(); ) {
      PullRequestData data = (PullRequestData)i.next();
      
      Checks.check(Comparisons.equal(data.getSubPath(), path));
      
      // Each note's aliases property is comma-separated; pooling the values in a set drops
      // duplicates and does not keep their order.
      aliases.addAll(Strings.split(Strings.nullToEmpty(data.getContents().getProperty("aliases")), ",", false));
    }
    user.aliases.addAll(Iterables.toList(aliases));
    
    return user;
  }
  
  @NotNull
  public static PullRequestData save(
      @NotNull ReviewUser user,
      @NotNull ReviewManager reviewMgr) throws ReadException {
    // Re-reads the stored note and returns it unchanged when login, name, contact and aliases all
    // equal the user's, so no write happens; a note that no longer parses is deleted.
    PullRequestData note = user.note;
    if (note != null) {
      ReviewUser existingUser = fromNotes(Collections.singletonList(note));
      if (existingUser == null) {
        reviewMgr.deleteReviews(Collections.singleton(note), "Deleting invalid user '" + note.getSubPath() + "'.");
      } else if (Comparisons.equal(user.login, existingUser.login) && 
          Comparisons.equal(user.name, existingUser.name) && 
          Comparisons.equal(user.contact, existingUser.contact) && 
          Comparisons.equal(user.aliases, existingUser.aliases)) {
        
        return note;
      } 
    } 
    
    // Name and contact are stored only when non-null, and the aliases as one comma-joined value;
    // e.g. [bo, bobby] becomes bo,bobby.
    Map properties = new HashMap();
    if (user.name != null)
      properties.put("name", user.name);
    if (user.contact != null) 
      properties.put("contact", user.contact);
    
    if (user.aliases.size() > 0) {
      StringBuilder sb = new StringBuilder();
      for (Iterator it = user.aliases.iterator(); it.hasNext(); ) {
        String al = (String)it.next();
        sb.append(al);
        if (it.hasNext())
          sb.append(",");
      }
      properties.put("aliases", sb.toString());
    }
    
    if (note == null) {
      // New users are added under the users anchor with the lowercased login as path; e.g. login
      // Bob is stored at bob.
      return reviewMgr.addReview(ReviewAnchor.forName("users"), ReviewPath.parse(user.login.toLowerCase()), "", properties);
    } 
    
    reviewMgr.updateReview(note, null, ReviewPath.parse(user.login.toLowerCase()), "", properties);
    
    return note;
  }

  private ReviewUser(@Nullable PullRequestData note) { this.aliases = new ArrayList(); this.note = note; }
  
  private String login;
  private String name;
  private final List aliases;
  private String contact;
  /**
   * The note this user was read from, or null for a user not yet saved; save uses it to update
   * instead of add.
   */
  private final PullRequestData note;
  
  @NotNull
  public String getLogin() {
    return this.login;
  }
  
  public void setLogin(@NotNull String name) {
    this.login = name;
  }
  
  @Nullable
  public String getName() {
    return this.name;
  }
  
  public void setName(String value) {
    this.name = value;
  }
  
  public List getAliases() {
    return this.aliases;
  }
  
  @Nullable
  public String getContact() {
    return this.contact;
  }
  
  public void setContact(String value) {
    this.contact = value;
  }
}
