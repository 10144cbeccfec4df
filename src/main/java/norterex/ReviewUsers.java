/*
 * Loads, saves and indexes the set of review users. load groups the notes under the users anchor
 * by login and turns each group into a user. save writes every user and then deletes the stored
 * user notes that no user claimed. The constructor builds a case-insensitive lookup from login,
 * name and aliases, which findUser and findMentionedUsers use.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReviewUsers {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.core.review");
  
  public static ReviewUsers empty() {
    return new ReviewUsers(new ArrayList<>());
  }
  
  public static ReviewUsers of(@NotNull List users) {
    return new ReviewUsers(users);
  }
  
  public static ReviewUsers load(@NotNull ReviewManager reviewMgr) {
    MultiMap userNotesByLogin = MultiMap.create();
    // Only notes with a non-empty sub path are grouped; the rest are logged and ignored, and a
    // login whose notes fail to parse yields no user.
    for (Iterator i = reviewMgr.detectLocalCommits(Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.singleton("users"), null).iterator(); i.hasNext(); ) {
      PullRequestData note = (PullRequestData)i.next();
      ReviewPath path = note.getSubPath();
      if (path != null && !path.isEmpty()) {
        userNotesByLogin.put(path.getLogin(), note);
      } else {
        LOG.warn("Invalid user path '" + path + "'.");
      }
    } 
    
    List users = new ArrayList();
    for (Iterator i = Iterables.toList(userNotesByLogin.keySet()).iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      ReviewUser user = ReviewUser.fromNotes(userNotesByLogin.get(key));
      if (user != null)
        users.add(user); 
    } 
    return new ReviewUsers(users);
  }

  public static void save(@NotNull ReviewUsers reviewUsers, @NotNull ReviewManager reviewMgr, PushOptions pushOpts) throws ReadException {
    pushOpts.report("Adding users...");
    // All current user notes start as deletion candidates; each note returned by ReviewUser.save
    // is removed from the set, so only notes that no user saved are deleted.
    Set toDelete = new HashSet(reviewMgr.detectLocalCommits(Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), Collections.singleton("users"), null));
    for (Iterator i = new UserIterable(reviewUsers.users, pushOpts).iterator(); i.hasNext(); ) {
      ReviewUser user = (ReviewUser)i.next();
      toDelete.remove(ReviewUser.save(user, reviewMgr));
    }
    reviewMgr.deleteReviews(toDelete, "Delete obsolete users.");
  }

  /**
   * Letters, digits and underscore form a name; findMentionedUsers uses the same rule to end a
   * mention.
   */
  public static boolean isNameChar(char chr) { return (Character.isLetterOrDigit(chr) || chr == '_'); }

  public static boolean isValidName(@NotNull String name) {
    for (int i = 0; i < name.length(); i++) {
      if (!isNameChar(name.charAt(i))) {
        return false;
      }
    } 
    return true;
  }
  
  private final List users;
  private final Map usersByName;
     
  private ReviewUsers(List users) {
    this.users = users;
    
    this.usersByName = new HashMap();
    for (Iterator i = users.iterator(); i.hasNext(); ) {
      ReviewUser user = (ReviewUser)i.next();
      
      // The login, the name and every alias each map to the user in lowercase; when two users
      // share a key, the later one in the list wins.
      this.usersByName.put(user.getLogin().toLowerCase(), user);
      
      String userName = user.getName();
      if (userName != null) {
        this.usersByName.put(userName.toLowerCase(), user);
      }
      
      for (Iterator j = user.getAliases().iterator(); j.hasNext(); ) {
        String alias = (String)j.next();
        this.usersByName.put(alias.toLowerCase(), user);
      }
    }
  }
  
  public List getUsers() {
    return Collections.unmodifiableList(this.users);
  }
  
  public ReviewUser findUser(@NotNull String name) {
    // Keys are stored lowercased, so the name is lowercased too.
    return (ReviewUser)this.usersByName.get(name.toLowerCase());
  }
  
  // collects the users referenced as @name in the text
  public List findMentionedUsers(@NotNull String text) {
    List users = new ArrayList();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '@') {
        // Scans from just after the @ while name characters follow; e.g. in "hi @Bob_1, ok" the
        // name read is bob_1, and the comma ends it.
        int s = i + 1;
        int e = s;
        while (e < text.length() && isNameChar(text.charAt(e)))
          e++; 
        String name = text.substring(s, e).toLowerCase();
        ReviewUser user = (ReviewUser)this.usersByName.get(name);
        // Each user is added once, in order of first mention, and unknown names are skipped.
        if (user != null && !users.contains(user))
          users.add(user); 
        // Jumps past the name; the loop's increment then lands on the character that ended it.
        i = e - 1;
      } 
    } 
    return users;
  }
}
