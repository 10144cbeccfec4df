package norterex;

public final class KindFactory {
    private KindFactory() {
    }

    public static CommentKind create(String name) {
        return Log.getLogger(name);
    }

    public static CommentKind forName(String name) {
        return Log.getLogger(name);
    }
}
