/*
 * Blocks a background thread until AppState reports a usable connection often enough, then posts
 * the result text with the given suffix on the shared bus, so a listener can tell which waiter
 * finished.
 */
package app.tasks2;

import android.os.AsyncTask;

import app.state.AppState;

public final class TaskWaitForNetwork extends AsyncTask<String,Void,Object> {

    public String suffix;

    public TaskWaitForNetwork(String suffix){
        this.suffix=suffix;
    }
    //
    @SuppressWarnings("deprecation")
    @Override
    public final Object doInBackground(String[] args) {
        String result="Executed TaskWaitForNetwork";
        int loops=0;
        boolean loop=true;
        while(loop){
            try{Thread.sleep(2000);}catch (InterruptedException e){}
            // finish once the network was usable on two more checks than it was not
            if(AppState.isConnectionUsable()){
                // Example: the checks usable, unusable, usable, usable give 1, 0, 1, 2, and the
                // task stops. Since each check follows a 2-second sleep, it takes at least 4
                // seconds.
                loops++;
                if(loops>=2)
                    loop=false;
            }
            else{
                if(loops>0)
                    loops--;
            }
        }
        return result;
    }

    //runs on UI thread
    @Override
    public final void onPostExecute(Object result) {
        // The posted text is the result, a dash, and the suffix. A null suffix appears as "null".
        EventBusHolder.bus.post(new ResultMessage((String)result+"-"+suffix));
    }
}
