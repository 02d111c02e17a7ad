/*
 * Checks whether a denomination is allowed for an offer id, rejecting any offer id other than 5 or
 * 9.
 */
package app.helper;

public abstract class DenominationRules extends HelperBase {
    private static final int FIVE = 5;
    private static final int NINE = 9;

    public static boolean isValidDenomination(int offerId, int denomination) {
        switch (offerId) {
            case FIVE:
                return denomination == 5 || denomination == 10 || denomination == 25;

            case NINE:
                // Any multiple of 9 passes, including 0 and negatives: 18 is valid, 20 is not.
                return denomination % 9 == 0;
        }
        return false;
    }
}
