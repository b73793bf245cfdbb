/* Stand-in for the host platform's request context: the current user, kept per thread. */
package kd.bos.context;

/** The context of the request a thread is serving; here only the current user. */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
    }

    /** The thread's context, or one for the default user (system property standin.user.id, default 1). */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx != null ? ctx : new RequestContext(Long.getLong("standin.user.id", 1L));
    }

    /** Installs a copy of the given context on this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext(ctx.getCurrUserId());
        CURRENT.set(copy);
        return copy;
    }

    /** Installs the context on this thread; null clears it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public long getCurrUserId() {
        return userId;
    }
}
