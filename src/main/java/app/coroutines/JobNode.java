/*
 * Base for completion handlers attached to a JobSupport. Each node reports itself active, has no
 * list of its own, and removes itself from its job when disposed.
 */
package app.coroutines;

public abstract class JobNode extends CompletionHandlerBase implements DisposableHandle, IncompleteState {
    public JobSupport job;

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public NodeList getList() {
        return null;
    }

    @Override
    public void dispose() {
        getJob().removeNode(this);
    }

    /**
     * setJob must run before getJob, dispose or toString; when job is unset, v3.g_2.o("job") is
     * called, and null is returned if that call returns.
     */
    public final JobSupport getJob() {
        JobSupport job = this.job;
        if (job != null) {
            return job;
        }
        v3.g_2.o("job");
        return null;
    }

    @Override
    public String toString() {
        return DebugStrings.getClassSimpleName(this) + '@' + DebugStrings.identityHashString(this) + "[job@" + DebugStrings.identityHashString(getJob()) + ']';
    }

    public final void setJob(JobSupport job) {
        this.job = job;
    }
}
