package converter;

import pattern.Converter;

/**
 * Converts the text of its child chain and wraps it, for example in colour codes.
 */
public abstract class WrappingConverter<E> extends Converter<E> {
    public Converter<E> childConverter;

    public abstract String transform(E event, String in);

    @Override
    public String convert(E event) {
        StringBuilder sb = new StringBuilder();
        for (Converter<E> c = childConverter; c != null; c = c.next) {
            c.write(sb, event);
        }
        return transform(event, sb.toString());
    }
}
