/*
 * Gives SUGGESTION and WHISTLEBLOW the codes 0 and 1; fromInteger maps any other code, such as 2,
 * to SUGGESTION.
 */
package team.uplink.app.model.objects.enums;

public enum SuggestionType {
    SUGGESTION(0),
    WHISTLEBLOW(1);

    SuggestionType(int value) {
        this.mValue = value;
    }

    private int mValue;

    public int getValue() {
        return mValue;
    }

    public static SuggestionType fromInteger(int value) {
        switch (value) {
            case 0:
                return SUGGESTION;
            case 1:
                return WHISTLEBLOW;
        }
        return SUGGESTION;
    }
}
