/*
 * Exception for license activation failures that can carry a formatted Text message alongside the
 * usual String message. The Text constructor stores the Text and passes its plain-text form up as
 * the exception message, while the String constructors leave no Text. getMessageText then wraps
 * the String message, so callers can ask for a Text either way. Two factories build localized
 * messages, one for invalid licenses and one for failed uploads.
 */
package com.cydevia.platform.internal;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivationException extends Exception implements IUserFriendlyException {
    @Nullable
    private Text messageText;

    public ActivationException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public ActivationException(@Nullable String message) {
        super(message);
    }

    public ActivationException(@Nullable Text messageText, @Nullable Throwable cause) {
        super(getMessage(messageText), cause);
        this.messageText = messageText;
    }

    private static String getMessage(@Nullable Text messageText) {
        return messageText != null ? messageText.convertToPlainText().getContent() : null;
    }

    @Nullable
    public Text getMessageText() {
        // Builds a new plain Text on each call instead of storing it. Returns null only when
        // neither a Text nor a message was given.
        if (this.messageText == null) {
            String message = this.getMessage();
            if (message != null) {
                return Text.plain(message);
            }
        }

        return this.messageText;
    }

    @NotNull
    public static ActivationException licenseInvalid(@Nullable Exception e, boolean offline) {
        Text message;
        if (offline) {
            message = Text.plain(Localization.getString("activation.offline.message.licenseFileInvalid"));
        } else {
            // Online, the support contact fills placeholder {1} and the text is built as HTML. The
            // offline message takes no parameters and stays plain.
            message = Text.html(Localization.getString("activation.online.message.licenseFileInvalid", CydeviaProperties.SUPPORT_CONTACT));
        }

        return new ActivationException(message, e);
    }

    @NotNull
    public static ActivationException uploadFailed(@Nullable Exception e) {
        return new ActivationException(Text.html(Localization.getString("activation.offline.message.licenseUploadFailed", CydeviaProperties.SUPPORT_CONTACT)), e);
    }
}
