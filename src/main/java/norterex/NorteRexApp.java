/*
 * Builds and runs an SWT window on one Git repository. open() loads the settings, opens the
 * content provider and review manager, then builds four tabbed tables, a content pane and a status
 * line before the first refresh. Each menu item goes through run(), which shows any error in a
 * message box and then calls refresh(), which reloads all four table models from the working tree,
 * HEAD and the review database. Dialogs are modal child shells with their own nested event loop in
 * openDialog, so ask() and the editors return only once the dialog is closed. Commands and refresh
 * use shell, provider and reviews, which exist only after open() has set them.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.SubmoduleConfig.FetchRecurseSubmodulesMode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.syntevo.common.gui.Window;

/**
 * The main window on one repository: its working tree, its head commit, the review entries and
 * the pull requests, with the Review, Remote, Edit and View menus.
 */
public final class NorteRexApp implements ErrorReporter, OperationListener {
    /** Matches the rows that are hidden unless View > Show Ignored Files is checked. */
    static final StatusFilter IGNORED = new StatusFilter(null, Collections.singleton(ContentState.IGNORED), Collections.singleton(Change.IGNORED), false);

    /**
     * Fixed at construction and shown in the window title; open() builds the content provider on
     * it and uses its last name element to name this participant repository.
     */
    private final File directory;
    /**
     * Created and loaded in open(); supplies the text encoding for the content pane and the prune
     * and submodule options for pull().
     */
    private PullSettings pullSettings;
    final ReviewPanelModel workingTree = new ReviewPanelModel();
    final ReviewPanelModel headCommit = new ReviewPanelModel();
    /**
     * The raw review data rows shown on the Reviews tab; refresh() also builds the pull request
     * rows from this same list, and pullRequestState scans it for verdicts.
     */
    final ReviewPanelModel entries = new ReviewPanelModel();
    final ReviewPanelModel pullRequests = new ReviewPanelModel();
    /**
     * provider, reviews and self stay null until open() gets past opening the repository; every
     * command depends on them.
     */
    private ContentProvider provider;
    private ReviewManager reviews;
    private ReviewRepository self;
    Shell shell;
    private Window window;
    Text content;
    Label status;
    /**
     * Toggled by View > Show Ignored Files; when false, refresh() drops the working tree rows that
     * match IGNORED.
     */
    boolean showIgnored;

    public NorteRexApp(String[] args) {
        // Uses the first argument, or the current directory when none is given; the absolute form
        // gives the full path in the title.
        this.directory = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
    }

    public void start() {
        // The event loop runs only when open() succeeded; if it returns false, the error has
        // already been reported and start simply returns.
        if (open()) {
            Display display = shell.getDisplay();
            // Keeps dispatching events until the main shell is disposed, sleeping whenever no
            // event is waiting.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
    }

    /**
     * Builds the window on the repository and shows it; false when the repository cannot be
     * opened (the error has then been shown).
     */
    boolean open() {
        try {
            // Must run before PullSettings is created; on failure no shell exists yet, so the
            // error goes to standard error.
            Bootstrap.initialize("norterex");
        } catch (IOException e) {
            System.err.println("Could not create the settings directory: " + e.getMessage());
            return false;
        }
        // Made after Bootstrap.initialize, so that its defaults come from bootstrap.properties.
        pullSettings = new PullSettings();
        try {
            // A failed load is only logged, so the window still opens with the settings' defaults.
            ConfigStore.load(ConfigKey.PREFERENCES, pullSettings);
        } catch (IOException | PersistenceException e) {
            System.err.println("Could not read the pull settings: " + e.getMessage());
        }
        shell = new Shell(Display.getDefault());
        shell.setText(ProductInfo.getProductName() + " - " + directory);
        shell.setImage(IconLoader.getAppIcon());
        window = new Window(shell);
        // If the repository cannot be opened, the already created shell is disposed and false
        // keeps start() from entering the event loop.
        try {
            provider = new ContentProvider(directory);
        } catch (ReadException e) {
            showError("Open Repository", e.getMessage(), e.getDetails());
            shell.dispose();
            return false;
        }
        reviews = new ReviewManager(provider);
        // The participant this window acts for is named after the repository's directory.
        self = ReviewRepository.of(directory.getName());
        shell.setLayout(new GridLayout(1, false));
        createMenus();
        SashForm sash = new SashForm(shell, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TabFolder tabs = new TabFolder(sash, SWT.NONE);
        IndexStateColumn indexColumn = new IndexStateColumn();
        // The same index column instance serves as a column on its own and inside the combined
        // column; both file tabs share this list.
        List fileColumns = Arrays.asList(new CombinedStateColumn(indexColumn, new WorktreeStateColumn()), indexColumn);
        addTab(tabs, "Working Tree", new ReviewPanel(workingTree, fileColumns, false, true, false, new PanelContext(tabs, new StatusIconRenderer())));
        addTab(tabs, "Head Commit", new ReviewPanel(headCommit, fileColumns, false, true, false, new PanelContext(tabs, new StatusIconRenderer())));
        // The Reviews and Pull Requests tabs get no file columns and no icon renderer.
        addTab(tabs, "Reviews", new ReviewPanel(entries, Collections.emptyList(), true, false, true, new PanelContext(tabs, null)));
        // Pull request rows show their own text and the state text from pullRequestState, each
        // sorted by that text.
        List pullRequestColumns = Arrays.asList(new TextColumn("Pull Request", Object::toString), new TextColumn("State", this::pullRequestState));
        addTab(tabs, "Pull Requests", new ReviewPanel(pullRequests, pullRequestColumns, false, false, true, new PanelContext(tabs, null)));
        content = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        // The tables get two thirds of the height and the content pane one third.
        sash.setWeights(new int[] {2, 1});
        status = new Label(shell, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Only the working tree selection drives the content pane.
        workingTree.addSelectionListener(event -> showContent());
        // Fills every table once before the window becomes visible.
        refresh();
        shell.setSize(900, 700);
        shell.open();
        return true;
    }

    private static void addTab(TabFolder tabs, String title, ReviewPanel panel) {
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(title);
        item.setControl(panel.getControl());
    }

    private void createMenus() {
        Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        Menu review = menu(bar, "&Review");
        item(review, "Initialize Database", () -> reviews.initialize("1", true));
        item(review, "Add Comment", this::addComment);
        item(review, "Reply", this::reply);
        item(review, "Edit", this::editComment);
        // Deletes the rows checked on the Reviews tab, not the selected ones.
        item(review, "Delete Checked", () -> reviews.deleteReviews(entries.getCheckedRows(), null));
        item(review, "Create Pull Request", this::createPullRequest);
        item(review, "Comment on Pull Request", this::commentOnPullRequest);
        item(review, "Approve", () -> addVerdict(ReviewVerdict.approved));
        item(review, "Reject", () -> addVerdict(ReviewVerdict.rejected));
        item(review, "Close Pull Request", this::closePullRequest);
        item(review, "Add User", this::addUser);
        Menu remote = menu(bar, "Re&mote");
        // Each Remote command works on the remote picked by remote(), so it fails with a message
        // when the repository has none.
        item(remote, "Fetch Reviews", () -> ReviewManager.fetchReviewsFrom(remote(), provider, new SilentMonitor()));
        item(remote, "Register Remote Reviews", () -> reviews.registerRemote(remote()));
        item(remote, "Pull", this::pull);
        item(remote, "Push Reviews", this::pushReviews);
        item(remote, "Clear Review Data", () -> reviews.clearReviewData());
        Menu edit = menu(bar, "&Edit");
        item(edit, "Hosting Accounts", this::editHostingAccounts);
        item(edit, "Pull Settings", this::editPullSettings);
        Menu view = menu(bar, "&View");
        MenuItem ignored = new MenuItem(view, SWT.CHECK);
        ignored.setText("Show Ignored Files");
        // Changing the check box reruns refresh() so the ignored-file filter is applied at once.
        ignored.addListener(SWT.Selection, e -> {
            showIgnored = ignored.getSelection();
            refresh();
        });
    }

    private static Menu menu(Menu bar, String text) {
        MenuItem header = new MenuItem(bar, SWT.CASCADE);
        header.setText(text);
        Menu menu = new Menu(header);
        header.setMenu(menu);
        return menu;
    }

    private void item(Menu menu, String text, Command command) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        // The item's label doubles as the title of any error box the command causes.
        item.addListener(SWT.Selection, e -> run(text, command));
    }

    /**
     * Runs a command; its error shows as a message and the tables are refreshed either way.
     */
    void run(String title, Command command) {
        try {
            // Exceptions thrown here are caught below; refresh() still runs afterwards, so a
            // command that fails halfway still leaves the tables showing the current state.
            command.run();
        } catch (ReadException e) {
            showError(title, e.getMessage(), e.getDetails());
        } catch (Exception e) {
            // A message can be null; String.valueOf turns it into the text "null" instead of
            // failing.
            showError(title, String.valueOf(e.getMessage()), null);
        }
        refresh();
    }

    @Override
    public void showError(String title, String message, String details) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText(title);
        // Details, when given, follow the message after a blank line.
        box.setMessage(details != null ? message + "\n\n" + details : message);
        box.open();
    }

    @Override
    public void operationDone() {
        // Called back by operations that got this window through operationContext(), so their
        // results show up in the tables.
        refresh();
    }

    void refresh() {
        // Callbacks can arrive after the window has closed; without this check the widget calls
        // below would fail on disposed controls.
        if (shell.isDisposed()) {
            return;
        }
        Repository repository = provider.getContext().getRepository();
        try {
            // Only the rows kept here are counted in the summary; for example 5 working tree rows
            // with 2 ignored and showIgnored false give a status of "3 files: " followed by the
            // summary of those 3.
            List rows = new ArrayList();
            StatusSummary summary = new StatusSummary();
            for (ChangeItem row : ChangeItem.fromWorkingTree(repository)) {
                if (showIgnored || !row.matches(IGNORED)) {
                    rows.add(row);
                    summary.addIndexStatus(row.indexStatus());
                    summary.addWorktreeStatus(row.worktreeState());
                    summary.addChange(row.change());
                }
            }
            workingTree.setRows(rows);
            status.setText(rows.size() + " files: " + summary);
            // The Head Commit tab is never filtered for ignored files.
            headCommit.setRows(ChangeItem.fromHeadCommit(repository));
            Commit databaseHead = reviews.getDatabaseHead();
            List data = new ArrayList();
            // Without a database head there is no review data, so the Reviews tab is empty and the
            // pull request list is built from an empty list.
            if (databaseHead != null) {
                data.addAll(reviews.collectCommits(new CommitAnchor(databaseHead.getCommitHash()), Collections.emptyList(), null, null, null, null));
                // Sorting by display text gives the Reviews tab a stable order between refreshes.
                data.sort(Comparator.comparing(Object::toString));
            }
            entries.setRows(data);
            // Pull requests are derived from the same entry list shown on the Reviews tab, plus
            // this participant and the current branch heads.
            pullRequests.setRows(new ArrayList(PullRequestReviews.create(data, self, branchHeads(), provider.getContext()).getReviews(true)));
        } catch (ReadException | IOException e) {
            showError("Refresh", e.getMessage(), null);
        }
    }

    private List branchHeads() throws IOException {
        List heads = new ArrayList();
        Repository repository = provider.getContext().getRepository();
        // Collects local branches and remote-tracking branches, but not tags or other refs, and
        // skips refs that have no object id.
        for (Ref ref : repository.getRefDatabase().getRefs(Constants.R_REFS).values()) {
            if ((ref.getName().startsWith(Constants.R_HEADS) || ref.getName().startsWith(Constants.R_REMOTES)) && ref.getObjectId() != null) {
                heads.add(new ReviewHeadInfo(BranchRef.create(ref.getName()), CommitHashes.fromObjectId(ref.getObjectId())));
            }
        }
        return heads;
    }

    private void showContent() {
        List selection = workingTree.getSelection();
        String text = "";
        // The pane shows a file only when exactly one working tree row is selected; otherwise it
        // is cleared.
        if (selection.size() == 1) {
            StreamSource source = FilteredStreamSource.create(provider, ReviewPath.parse(((ChangeItem) selection.get(0)).node().path()), StreamFilter.WORKING_TREE);
            if (source != null) {
                try (InputStream in = source.openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    String encoding = pullSettings.getTextEncoding();
                    // Uses the encoding from the pull settings, or UTF-8 when none is set; an
                    // unknown encoding name makes Charset.forName throw an
                    // IllegalArgumentException, which is shown as an error and leaves the pane
                    // empty.
                    text = out.toString(encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8);
                } catch (IOException | IllegalArgumentException e) {
                    showError("Show Content", e.getMessage(), null);
                }
            }
        }
        content.setText(text);
    }

    private CommitHash head() throws IOException {
        ObjectId id = provider.getContext().getRepository().resolve(Constants.HEAD);
        // resolve returns null for HEAD when the current branch has no commit yet.
        if (id == null) {
            throw new ReadException("The repository has no commit yet.");
        }
        return CommitHashes.fromObjectId(id);
    }

    private PullRequestData selectedEntry() {
        List selection = entries.getSelection();
        // Any other count, including none, throws a ReadException that run() reports as a message
        // box.
        if (selection.size() != 1) {
            throw new ReadException("Please select one review entry.");
        }
        return (PullRequestData) selection.get(0);
    }

    private PullRequestDetails selectedPullRequest() {
        List selection = pullRequests.getSelection();
        if (selection.size() != 1) {
            throw new ReadException("Please select one pull request.");
        }
        return (PullRequestDetails) selection.get(0);
    }

    private OperationContext operationContext() {
        return new OperationContext(provider, self, this);
    }

    private void addComment() throws IOException {
        List selection = workingTree.getSelection();
        // The comment gets a file path only when exactly one working tree row is selected;
        // otherwise the path is null.
        ReviewPath path = selection.size() == 1 ? ReviewPath.parse(((ChangeItem) selection.get(0)).node().path()) : null;
        ReviewCommentDialog dialog = ReviewCommentDialog.newAddDialog(window, this);
        if (dialog.open()) {
            // New comments are always anchored on the current HEAD commit.
            new ReviewCommentOperation(head(), null, path, dialog.getText(), operationContext(), this).run();
        }
    }

    private void reply() {
        PullRequestData entry = selectedEntry();
        CommitHash commit = entry.getAnchor().getCommitHash();
        // Entries whose anchor carries no commit hash are refused; a reply reuses the commit and
        // sub-path of the entry it answers.
        if (commit == null) {
            throw new ReadException("Only comments on a commit can be replied to.");
        }
        ReviewCommentDialog dialog = ReviewCommentDialog.newReplyDialog(window, this);
        if (dialog.open()) {
            new ReviewCommentOperation(commit, null, entry.getSubPath(), dialog.getText(), operationContext(), this).run();
        }
    }

    private void editComment() {
        PullRequestData entry = selectedEntry();
        ReviewCommentDialog dialog = ReviewCommentDialog.newEditDialog(window, this);
        // The dialog starts with the current summary; the update keeps the entry's properties as
        // they were and only replaces the text.
        dialog.setText(entry.getContents().getSummary());
        if (dialog.open()) {
            reviews.updateReview(entry, null, null, dialog.getText(), entry.getContents().getProperties());
        }
    }

    private void createPullRequest() throws IOException {
        Repository repository = provider.getContext().getRepository();
        String branch = repository.getFullBranch();
        // getFullBranch gives a name under refs/heads/ only when a local branch is checked out; a
        // detached HEAD or an unborn repository fails here.
        if (branch == null || !branch.startsWith(Constants.R_HEADS)) {
            throw new ReadException("Please check out the branch to create the pull request from.");
        }
        List names = new ArrayList();
        // Keys come without the refs/heads/ prefix, so it is added back to compare with the full
        // current branch name and to offer full ref names; for example, on refs/heads/feature with
        // main and dev present, the choices are refs/heads/dev and refs/heads/main.
        for (String name : repository.getRefDatabase().getRefs(Constants.R_HEADS).keySet()) {
            if (!branch.equals(Constants.R_HEADS + name)) {
                names.add(Constants.R_HEADS + name);
            }
        }
        // With no other local branch the choices list is empty, the combo has no text, and ask
        // returns null, so nothing is created.
        String target = ask("Create Pull Request", "Merge " + Repository.shortenRefName(branch) + " into:", names);
        if (target != null) {
            createPullRequest(BranchRef.create(branch), BranchRef.create(target));
        }
    }

    PullRequestData createPullRequest(BranchRef source, BranchRef target) {
        RepoContext context = provider.getContext();
        // The source head is passed twice to PullRequestEditor.create, and the new entry is
        // anchored on the source branch at that commit.
        CommitHash sourceHead = context.resolveExisting(source);
        PullRequestEditor editor = PullRequestEditor.create(target, sourceHead, context.resolveExisting(target), sourceHead, self);
        // The summary reads, for example, "Merge feature into main" for source refs/heads/feature
        // and target refs/heads/main.
        return reviews.addReview(ReviewAnchor.forRef(source, sourceHead), null,
            "Merge " + source.getShortName() + " into " + target.getShortName(), editor.toMap());
    }

    private void commentOnPullRequest() {
        PullRequestDetails pullRequest = selectedPullRequest();
        ReviewCommentDialog dialog = ReviewCommentDialog.newAddDialog(window, this);
        if (dialog.open()) {
            commentOnPullRequest(pullRequest, dialog.getText());
        }
    }

    /**
     * Stores the comment on the pull request's source head with a link to it; the users it
     * mentions become assignees.
     */
    private void commentOnPullRequest(PullRequestDetails pullRequest, String text) {
        // The comment is anchored on the pull request's source head commit and carries a link map
        // naming the pull request.
        reviews.addReview(ReviewAnchor.forCommit(pullRequest.getSourceHead()), null, text,
            PullRequestLink.of(pullRequest.getPullRequestId()).toMap());
        List logins = new ArrayList();
        for (Object user : ReviewUsers.load(reviews).findMentionedUsers(text)) {
            logins.add(((ReviewUser) user).getLogin());
        }
        // The pull request entry is rewritten only when the text mentions at least one known user;
        // those users' logins are added to its assignees while its summary stays the same.
        if (!logins.isEmpty()) {
            PullRequestData data = pullRequestEntry(pullRequest);
            PullRequestEditor editor = PullRequestEditor.requireFromPullRequest(data);
            editor.addAssignees(logins);
            reviews.updateReview(data, null, null, data.getContents().getSummary(), editor.toMap());
        }
    }

    /**
     * Open or Closed, then the verdicts given on the pull request.
     */
    String pullRequestState(Object row) {
        PullRequestDetails pullRequest = (PullRequestDetails) row;
        // Starts with Open or Closed from the latest pull request entry; each entry recognised as
        // an item of the same pull request then appends a comma and its kind, scanning every entry
        // for every row.
        StringBuilder state = new StringBuilder(PullRequestEditor.requireFromPullRequest(pullRequestEntry(pullRequest)).isClosed() ? "Closed" : "Open");
        for (Object entry : entries.getRows()) {
            PullRequestItem item = PullRequestItem.create((PullRequestData) entry, null);
            if (item != null && item.getPullRequestId().equals(pullRequest.getPullRequestId())) {
                state.append(", ").append(item.getKind());
            }
        }
        return state.toString();
    }

    private PullRequestData pullRequestEntry(PullRequestDetails pullRequest) {
        // Every pull request row must have a latest review; the open and closed state and the
        // assignees are read from and written to it.
        return Checks.notNull(pullRequest.getLatestReview());
    }

    void addVerdict(ReviewVerdict verdict) {
        PullRequestDetails pullRequest = selectedPullRequest();
        // A verdict is stored as a new entry anchored on the pull request id, with the verdict's
        // name as its text and a summary map naming this participant and the source head.
        reviews.addReview(ReviewAnchor.forReview(pullRequest.getPullRequestId()), null, verdict.getName(),
            PullRequestSummary.create(self, pullRequest.getSourceHead(), verdict).toMap());
    }

    void closePullRequest() {
        // Closing rewrites the latest pull request entry with the closed flag set and its summary
        // unchanged.
        PullRequestData data = pullRequestEntry(selectedPullRequest());
        PullRequestEditor editor = PullRequestEditor.requireFromPullRequest(data);
        editor.setClosed(true);
        reviews.updateReview(data, null, null, data.getContents().getSummary(), editor.toMap());
    }

    private void addUser() {
        // Free text, since no choices are passed; a blank answer or cancel gives null and adds no
        // user.
        String login = ask("Add User", "Login:", null);
        if (login != null) {
            addUser(login);
        }
    }

    void addUser(String login) {
        // The user list is loaded first; the login is then checked for validity and uniqueness
        // before a copy of the list with the new user appended is saved whole.
        ReviewUsers users = ReviewUsers.load(reviews);
        if (!ReviewUsers.isValidName(login)) {
            throw new ReadException("'" + login + "' is no valid login.");
        }
        if (users.findUser(login) != null) {
            throw new ReadException("There is already a user '" + login + "'.");
        }
        List list = new ArrayList(users.getUsers());
        ReviewUser user = ReviewUser.create();
        user.setLogin(login);
        list.add(user);
        ReviewUsers.save(ReviewUsers.of(list), reviews, PushOptions.DEFAULT);
    }

    /**
     * The remote named origin, else the repository's first remote.
     */
    RemoteKey remote() {
        // Remote names come from the remote sections of the repository configuration; origin wins
        // when present, else the first name the set yields.
        Set<String> names = provider.getContext().getConfig().getSubsections("remote");
        if (names.isEmpty()) {
            throw new ReadException("The repository has no remote.");
        }
        return new RemoteKey(names.contains("origin") ? "origin" : names.iterator().next());
    }

    void pull() throws Exception {
        RemoteKey remote = remote();
        // The Git fetch uses the pull settings: prune removes deleted remote refs, and submodules
        // are fetched always or on demand.
        Git.wrap(provider.getContext().getRepository()).fetch()
            .setRemote(remote.getName())
            .setRemoveDeletedRefs(pullSettings.isPruneObsoleteRemoteTrackingBranches())
            .setRecurseSubmodules(pullSettings.isSubmoduleFetchAlways() ? FetchRecurseSubmodulesMode.YES : FetchRecurseSubmodulesMode.ON_DEMAND)
            .call();
        // Review data is fetched only after the Git fetch has finished, and before pullReviews
        // runs on the same remote.
        ReviewManager.fetchReviewsQuietly(remote, provider, new SilentMonitor());
        ReviewManager.pullReviews(remote, provider);
    }

    /**
     * The first push to a remote, which has no review database yet, creates it there.
     */
    void pushReviews() {
        RemoteKey remote = remote();
        // The create flag is true exactly when this remote is not yet among the review remotes, so
        // only the first push creates the database there.
        reviews.pushReviews(remote, !reviews.getReviewRemotes().contains(remote), ConflictPolicy.DEFAULT, new SilentMonitor());
    }

    private void editHostingAccounts() throws IOException {
        ConfigurationStore store = ConfigurationStore.load();
        Shell dialog = dialogShell("Hosting Accounts");
        // Both connection timeouts are set to 10000.
        HostingProviderPanel panel = new HostingProviderPanel(true, null, store, new AccountContext(store), new TaskRunner(dialog),
            new ConnectionSettings(10000, 10000), new ProviderOptions(null), this);
        Control control = panel.createControl(new WizardContext() {
            @Override
            public ChangeListener getHostContext() {
                // Host context events are ignored; the wizard's refresh only relays out the dialog
                // so changed controls fit.
                return event -> { };
            }

            @Override
            public void refresh() {
                dialog.layout(true, true);
            }
        }, dialog);
        // The panel spans both columns of the dialog's two-column grid.
        control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // OK calls saveSelected, and the dialog closes only when that returns true.
        openDialog(dialog, panel::saveSelected);
    }

    private void editPullSettings() {
        Shell dialog = dialogShell("Pull Settings");
        new Label(dialog, SWT.NONE).setText("Text encoding:");
        Text encoding = new Text(dialog, SWT.BORDER);
        encoding.setText(Strings.nullToEmpty(pullSettings.getTextEncoding()));
        encoding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button prune = check(dialog, "Prune obsolete remote-tracking branches", pullSettings.isPruneObsoleteRemoteTrackingBranches());
        Button fetchAlways = check(dialog, "Always fetch submodules", pullSettings.isSubmoduleFetchAlways());
        Button initialize = check(dialog, "Initialize new submodules", pullSettings.isSubmoduleInitializeNew());
        Button update = check(dialog, "Update submodules", pullSettings.isSubmoduleUpdate());
        openDialog(dialog, () -> {
            // An empty field is stored as null, which makes the content pane fall back to UTF-8.
            pullSettings.setTextEncoding(encoding.getText().isEmpty() ? null : encoding.getText());
            pullSettings.setPruneObsoleteRemoteTrackingBranches(prune.getSelection());
            pullSettings.setSubmoduleFetchAlways(fetchAlways.getSelection());
            pullSettings.setSubmoduleInitializeNew(initialize.getSelection());
            pullSettings.setSubmoduleUpdate(update.getSelection());
            // The settings object is already changed before saving, so a save error still leaves
            // the new values in use for this session.
            try {
                ConfigStore.save(ConfigKey.PREFERENCES, pullSettings);
            } catch (IOException e) {
                showError("Pull Settings", e.getMessage(), null);
            }
            // Returning true closes the dialog even when the save failed.
            return true;
        });
    }

    private static Button check(Shell dialog, String text, boolean value) {
        Button button = new Button(dialog, SWT.CHECK);
        button.setText(text);
        button.setSelection(value);
        // Each check box spans both grid columns, on its own row below the label and field pair.
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    /**
     * Asks for a value: one of the choices, or free text when there are none. Null on cancel.
     */
    private String ask(String title, String label, List choices) {
        Shell dialog = dialogShell(title);
        new Label(dialog, SWT.NONE).setText(label);
        // With choices the combo is read-only and the first choice is preselected; without them it
        // accepts typed text.
        Combo combo = new Combo(dialog, choices != null ? SWT.READ_ONLY : SWT.NONE);
        if (choices != null) {
            combo.setItems((String[]) choices.toArray(new String[0]));
            combo.select(0);
        }
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A one-element array lets the OK action, which runs inside a lambda, hand the answer
        // back; it stays null on cancel or when the dialog is closed from its title bar.
        String[] result = new String[1];
        openDialog(dialog, () -> {
            // Surrounding blanks are trimmed, and an all-blank answer counts as no answer.
            result[0] = combo.getText().trim().isEmpty() ? null : combo.getText().trim();
            return true;
        });
        return result[0];
    }

    private Shell dialogShell(String title) {
        // Modal to the application and owned by the main shell; the two-column grid holds a label
        // and its field on each row.
        Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
        dialog.setText(title);
        dialog.setLayout(new GridLayout(2, false));
        return dialog;
    }

    /**
     * Adds OK and Cancel, shows the dialog and waits until it is closed. OK closes it when the
     * action returns true.
     */
    private void openDialog(Shell dialog, BooleanSupplier okAction) {
        Composite buttons = new Composite(dialog, SWT.NONE);
        buttons.setLayout(new GridLayout(2, true));
        // The button row spans both columns and sits at the right end.
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        Button ok = new Button(buttons, SWT.PUSH);
        ok.setText("OK");
        ok.addListener(SWT.Selection, e -> {
            // OK closes the dialog only when the action returns true; otherwise the dialog stays
            // open.
            if (okAction.getAsBoolean()) {
                dialog.dispose();
            }
        });
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.addListener(SWT.Selection, e -> dialog.dispose());
        // Makes Enter act as OK.
        dialog.setDefaultButton(ok);
        dialog.pack();
        // Keeps the packed height but widens the dialog to at least 480 pixels.
        dialog.setSize(Math.max(dialog.getSize().x, 480), dialog.getSize().y);
        dialog.open();
        Display display = dialog.getDisplay();
        // This nested loop blocks the caller until the dialog is disposed by OK, Cancel or its
        // title bar.
        while (!dialog.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /** A menu command. */
    interface Command {
        /**
         * May throw any exception; run() reports it instead of letting it reach the event loop.
         */
        void run() throws Exception;
    }

    /** A column that shows a text of the row and sorts by it. */
    private static final class TextColumn extends Column {
        /**
         * Maps a row to the text shown in the cell.
         */
        private final Function<Object, String> text;

        TextColumn(String title, Function<Object, String> text) {
            super(title);
            this.text = text;
        }

        @Override
        public String formatValue(Object value) {
            return text.apply(value);
        }

        @Override
        public int compareValues(Object value1, Object value2, boolean ascending) {
            // Compares the shown texts in String order and passes the result and the ascending
            // flag to Comparisons.orient.
            return Comparisons.orient(formatValue(value1).compareTo(formatValue(value2)), ascending);
        }
    }

    /** Fetches and pushes here report no progress and cannot be cancelled. */
    private static final class SilentMonitor implements TaskMonitor {
        @Override
        public void beginTask(String title, int totalWork) {
        }

        @Override
        public void worked(int work) {
        }

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            // Never reports a cancel, so fetches and pushes started with this monitor always run
            // to the end.
            return false;
        }
    }
}
