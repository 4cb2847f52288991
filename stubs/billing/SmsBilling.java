package billing;

/**
 * Stand-in for the phone's SMS billing service (a paid offer is bought by sending a
 * premium SMS through the operator), which cannot be had here. It sends nothing and
 * answers every request unpaid. Only a test's own call to setPaid can make it answer paid.
 */
public final class SmsBilling {
    private static boolean paid = false;

    private SmsBilling() {
    }

    // asks the operator to bill offer id; true when it was paid
    public static boolean requestPayment(int offerId) {
        return paid;
    }

    // for tests only: the answer the stand-in gives
    public static void setPaid(boolean answer) {
        paid = answer;
    }
}
