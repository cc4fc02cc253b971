/*
 * Forwards a click on a paired cell's second half to the GridView as an item click at the row's
 * position; only the source view differs from the first half.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public final class RouteDoubleSecondClickListener
        implements View.OnClickListener
{
    public final ViewGroup parent;
    public final int id;

    public RouteDoubleSecondClickListener(ViewGroup parent, int id)
    {
        this.parent = parent;
        this.id = id;
    }

    @Override
    public void onClick(View source)
    {
        ((GridView)parent).performItemClick(source, this.id, 0);
    }
}
