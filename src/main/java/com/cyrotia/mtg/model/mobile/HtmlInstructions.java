package com.cyrotia.mtg.model.mobile;

import com.cyrotia.mtg.codec.HtmlInstructionsCodecFactory;
import com.cyrotia.mtg.codec.HtmlInstructionsCodecHelper;
import com.cyrotia.mtg.codec.LanguageCode;

/**
 * Carries one encoded instruction: three numeric codes, two address strings, a comment, an
 * optional body and a parsed flag. makeText hands the whole object to the codec from
 * HtmlInstructionsCodecFactory to produce text for a language. toString prints each code next to
 * its readable name from HtmlInstructionsCodecHelper. equals and hashCode use the same eight
 * fields, so equal instances hash alike.
 */
public class HtmlInstructions {
	private String address1;
	private String address2;
	private String comment;
	private String body;
	private int directionCode;
	private int instructionCode;
	private int prepositionConstructionCode;
	private boolean parsed = false;

	public HtmlInstructions() {
		super();
	}

	/**
	 * Leaves body null and parsed false. The arguments are ordered instructionCode, then
	 * directionCode, then prepositionConstructionCode, which differs from the field order.
	 */
	public HtmlInstructions(int instructionCode, int directionCode, int prepositionConstructionCode,
			String address1, String address2, String comment) {
		setAddress1(address1);
		setAddress2(address2);

		setInstructionCode(instructionCode);
		setDirectionCode(directionCode);
		setPrepositionConstructionCode(prepositionConstructionCode);
		setComment(comment);
	}

	public HtmlInstructions(int instructionCode, int directionCode, int prepositionConstructionCode,
			String address1, String address2, String comment, String body, boolean parsed) {
		// Reuses the six-argument constructor, then adds the body and the parsed flag.
		this(instructionCode, directionCode, prepositionConstructionCode, address1, address2, comment);
		setBody(body);
		setParsed(parsed);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals a plain
        // HtmlInstructions even with the same field values.
        if (getClass() != obj.getClass()) return false;
        final HtmlInstructions other = (HtmlInstructions) obj;
		if (this.instructionCode != other.instructionCode || this.directionCode != other.directionCode
				|| this.prepositionConstructionCode != other.prepositionConstructionCode
				|| this.parsed != other.parsed)
		{
			return false;
		}
        // Each string field is compared null-safely: two nulls match, but null never matches a
        // string.
        if (body == null) {
            if (other.body != null)
                return false;
        } else if (!body.equals(other.body))
            return false;

        if (address1 == null) {
            if (other.address1 != null)
                return false;
        } else if (!address1.equals(other.address1))
            return false;

        if (address2 == null) {
            if (other.address2 != null)
                return false;
        } else if (!address2.equals(other.address2))
            return false;

        if (comment == null) {
            if (other.comment != null)
                return false;
        } else if (!comment.equals(other.comment))
            return false;

        return true;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getBody() {
		return body;
	}

	public String getComment() {
		return comment;
	}

	public int getDirectionCode() {
		return directionCode;
	}

	public int getInstructionCode() {
		return instructionCode;
	}

	public int getPrepositionConstructionCode() {
		return prepositionConstructionCode;
	}

	@Override
	public int hashCode() {
		// Folds the same eight fields that equals compares, multiplying by 89 at each step and
		// counting a null string as 0. Starting from 7 with address1 null, the first step gives
		// 623. Overflow wraps as int arithmetic does.
		int hash = 7;
		hash = 89 * hash + (this.address1 != null ? this.address1.hashCode() : 0);
		hash = 89 * hash + (this.address2 != null ? this.address2.hashCode() : 0);
		hash = 89 * hash + (this.comment != null ? this.comment.hashCode() : 0);
		hash = 89 * hash + (this.body != null ? this.body.hashCode() : 0);
		hash = 89 * hash + instructionCode;
		hash = 89 * hash + directionCode;
		hash = 89 * hash + prepositionConstructionCode;
		hash = 89 * hash + (parsed ? 1 : 0);
		return hash;
	}

	public boolean isParsed() {
		return parsed;
	}

	public String makeText(LanguageCode languageCode) {
		// The codec returned by the factory does all the decoding, and this object is passed to it
		// unchanged together with the language.
		return HtmlInstructionsCodecFactory.getHtmlInstructionsCodec().decode(languageCode, this);
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDirectionCode(int directionCode) {
		this.directionCode = directionCode;
	}

	public void setInstructionCode(int instructionCode) {
		this.instructionCode = instructionCode;
	}

	public void setParsed(boolean parsed) {
		this.parsed = parsed;
	}

	public void setPrepositionConstructionCode(int prepositionConstructionCode) {
		this.prepositionConstructionCode = prepositionConstructionCode;
	}

	@Override
	public String toString() {
		// Each code is followed in parentheses by its name from the helper, as in
		// instructionCode=[n (name)]. Unset string fields print as null.
		return new StringBuilder().append("{")
		.append("instructionCode=[").append(instructionCode).
			append(" (").append(HtmlInstructionsCodecHelper.icode2string(instructionCode)).append(")] ")
		.append("directionCode=[").append(directionCode).
		append(" (").append(HtmlInstructionsCodecHelper.dcode2string(directionCode)).append(")] ")
		.append("prepositionConstructionCode=[").append(prepositionConstructionCode).
		append(" (").append(HtmlInstructionsCodecHelper.vcode2string(prepositionConstructionCode)).append(")] ")
		.append("address1=[").append(address1).append("] ")
		.append("address2=[").append(address2).append("] ")
		.append("comment=[").append(comment).append("] ")
		.append("parsed=[").append(parsed).append("] ")
		.append("body=[").append(body).append("]}").toString();
	}
}
