package norterex;

public final class Log {
    private Log() {
    }

    public static CommentKind getLogger(String name) {
        return new CommentKind(name);
    }
}
