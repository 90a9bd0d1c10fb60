// Stand-in for the PayTPV (Paycomet) Android SDK's client, which tokenises a card with the payment
// gateway. Only the members the app calls. It works offline: addUser checks the card it is given
// (number by the Luhn rule, expiry "MMYY" not past, CVV length for the brand) and answers with a
// user id and token derived from the card and the merchant configuration; infoUser answers from the
// card that the user stands for (masked number, brand). Error codes are those the app maps
// (utils/ErrorCode): 90001 wrong card, 100 expired card, 109 bad expiry date, 12000 otherwise.
package com.paytpv.androidsdk;

import android.content.Context;

import com.paytpv.androidsdk.Interfaces.PTPVCallbacks;
import com.paytpv.androidsdk.Model.Basic.PTPVCard;
import com.paytpv.androidsdk.Model.Basic.PTPVConfiguration;
import com.paytpv.androidsdk.Model.Basic.PTPVError;
import com.paytpv.androidsdk.Model.Basic.PTPVUser;
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVAddUser;
import com.paytpv.androidsdk.Model.PTPVRequests.User.PTPVInfoUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PTPVApiClient {

    private static PTPVApiClient instance;

    private PTPVConfiguration configuration;
    /** Tokenised cards by user id. */
    private final Map<String, PTPVCard> cards = new HashMap<>();

    private PTPVApiClient() {
    }

    public static synchronized PTPVApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new PTPVApiClient();
        }
        return instance;
    }

    public void setConfiguration(PTPVConfiguration configuration) {
        this.configuration = configuration;
    }

    public void addUser(PTPVCard card, PTPVCallbacks.AddUserResponse callback) {
        if (configuration == null || isEmpty(configuration.getMerchantCode())
                || isEmpty(configuration.getTerminal()) || isEmpty(configuration.getPassword())) {
            callback.returnAddUserError(new PTPVError("12000"));
            return;
        }
        String number = card.getCardNumber() == null ? "" : card.getCardNumber().replace(" ", "");
        String brand = brandOf(number);
        if (!passesLuhn(number) || brand == null) {
            callback.returnAddUserError(new PTPVError("90001"));
            return;
        }
        String expiryError = checkExpiry(card.getExpiryDate());
        if (expiryError != null) {
            callback.returnAddUserError(new PTPVError(expiryError));
            return;
        }
        String cvv = card.getCvv() == null ? "" : card.getCvv();
        int cvvLength = brand.equals("AMERICAN EXPRESS") ? 4 : 3;
        if (cvv.length() != cvvLength || !cvv.matches("[0-9]+")) {
            callback.returnAddUserError(new PTPVError("90001"));
            return;
        }
        String hash = sha256(configuration.getMerchantCode() + "|" + configuration.getTerminal() + "|"
                + number + "|" + card.getExpiryDate());
        String userId = String.valueOf(Long.parseLong(hash.substring(0, 8), 16));
        String userToken = hash.substring(8, 40);
        cards.put(userId, new PTPVCard(number, card.getExpiryDate(), cvv));
        callback.returnAddUserResponse(new PTPVAddUser(userId, userToken));
    }

    public void infoUser(PTPVUser user, PTPVCallbacks.InfoUserResponse callback) {
        PTPVCard card = user == null ? null : cards.get(user.getUserId());
        if (card == null || configuration == null || !sha256(configuration.getMerchantCode() + "|"
                + configuration.getTerminal() + "|" + card.getCardNumber() + "|" + card.getExpiryDate())
                .substring(8, 40).equals(user.getUserToken())) {
            callback.returnInfoUserError(new PTPVError("12000"));
            return;
        }
        String number = card.getCardNumber();
        StringBuilder masked = new StringBuilder(number.substring(0, 6));
        for (int i = 6; i < number.length() - 4; i++) {
            masked.append('X');
        }
        masked.append(number.substring(number.length() - 4));
        callback.returnInfoUserResponse(new PTPVInfoUser(masked.toString(), brandOf(number), null));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean passesLuhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The brand by the number's leading digits, or null when no brand that the app knows matches. */
    private static String brandOf(String number) {
        if (number.startsWith("4")) {
            return "VISA";
        } else if (number.matches("5[1-5].*") || number.matches("2[2-7].*")) {
            return "MASTERCARD";
        } else if (number.startsWith("34") || number.startsWith("37")) {
            return "AMERICAN EXPRESS";
        } else if (number.startsWith("35")) {
            return "JCB";
        } else if (number.startsWith("6011") || number.startsWith("65") || number.matches("64[4-9].*")) {
            return "DISCOVER";
        }
        return null;
    }

    /** Null when the "MMYY" date is well formed and the card is valid through that month. */
    private static String checkExpiry(String expiryDate) {
        if (expiryDate == null || !expiryDate.matches("[0-9]{4}")) {
            return "109";
        }
        int month = Integer.parseInt(expiryDate.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiryDate.substring(2));
        if (month < 1 || month > 12) {
            return "109";
        }
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH) + 1;
        if (year < currentYear || (year == currentYear && month < currentMonth)) {
            return "100";
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
