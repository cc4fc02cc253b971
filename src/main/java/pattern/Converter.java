package pattern;

/**
 * One element of a layout chain: turns an event into text; the chain goes on at next.
 */
public abstract class Converter<E> {
    public Converter<E> next;

    public abstract String convert(E event);

    /**
     * Links the following converter; a converter is linked once.
     */
    public void setNext(Converter<E> next) {
        if (this.next != null) {
            throw new IllegalStateException("Next converter has been already set");
        }
        this.next = next;
    }

    public void write(StringBuilder buf, E event) {
        buf.append(convert(event));
    }
}
