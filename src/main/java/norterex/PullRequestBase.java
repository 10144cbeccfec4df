package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of a pull request entry shared by editors and summaries: the repository it comes from,
 * stored under the property "repository".
 */
public abstract class PullRequestBase {
    protected static final Logger LOG = LoggerFactory.getLogger("norterex.review.pullRequest");

    private ReviewRepository repository;

    /**
     * A null bag, or one without the property, leaves the repository unset, which isValid rejects.
     */
    protected PullRequestBase(PropertyBag bag) {
        String key = bag != null ? bag.getProperty("repository") : null;
        this.repository = key != null && !key.isEmpty() ? ReviewRepository.of(key) : null;
    }

    public void setRepository(@NotNull ReviewRepository repository) {
        this.repository = repository;
    }

    public ReviewRepository getRepository() {
        return repository;
    }

    /**
     * An entry names one repository, so source and target are the same.
     */
    public ReviewRepository getSourceRepository() {
        return repository;
    }

    public ReviewRepository getTargetRepository() {
        return repository;
    }

    public boolean isValid() {
        return repository != null;
    }

    /**
     * A new map the subclasses add their properties to.
     */
    public Map toMap() {
        Map res = new HashMap();
        res.put("repository", repository.getKey());
        return res;
    }
}
