package app.tasks2;

// event posted on the bus when a task finishes
public final class ResultMessage {
    /**
     * Set by the constructor and read as the text of the event posted on the shared bus.
     */
    public String text;

    public ResultMessage(String text){
        this.text=text;
    }
}
