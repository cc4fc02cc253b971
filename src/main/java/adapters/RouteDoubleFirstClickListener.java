/*
 * Forwards a click on the first half of a paired grid cell to the GridView as an item click at the
 * stored position, with row id 0.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public final class RouteDoubleFirstClickListener
        implements View.OnClickListener
{
    public final ViewGroup parent;
    public final int id;

    public RouteDoubleFirstClickListener(ViewGroup parent, int id)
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
