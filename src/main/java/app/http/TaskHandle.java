/*
 * Combines cancel and stop into one handle type and supplies two inert handles whose stop and
 * cancel do nothing and return false.
 */
package app.http;

public interface TaskHandle extends Cancelable, Stoppable
{
    public static final TaskHandle NOOP_HANDLE = new TaskHandle()
    {

        @Override
        public boolean stop()
        {
            return false;
        }

        @Override
        public boolean cancel()
        {
            return false;
        }
    };

    public static final TaskHandle NOOP_TASK = new TaskHandle()
    {

        @Override
        public boolean stop()
        {
            return false;
        }

        @Override
        public boolean cancel()
        {
            return false;
        }
    };
}
