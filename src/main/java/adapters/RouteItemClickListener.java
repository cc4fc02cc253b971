/*
 * Turns a click on a route cell's container into a GridView item click at the stored position,
 * with row id 0; the parent must be a GridView.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public final class RouteItemClickListener
        implements View.OnClickListener
{
    public final ViewGroup parent;
    public final int id;

    public RouteItemClickListener(ViewGroup parent, int id)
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
