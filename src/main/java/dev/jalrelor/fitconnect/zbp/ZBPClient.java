package dev.jalrelor.fitconnect.zbp;

import dev.jalrelor.fitconnect.zbp.internal.ZBPServiceAdapter;
import dev.jalrelor.fitconnect.zbp.model.CreateMessage;
import dev.jalrelor.fitconnect.zbp.model.CreateMessageResponse;
import dev.jalrelor.fitconnect.zbp.model.CreateState;
import dev.jalrelor.fitconnect.zbp.model.ZBPApiAttachment;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Interface for communication with ZBP.
 */
public class ZBPClient {

    private final ZBPServiceAdapter serviceAdapter;

    /**
     * Initiates the ZBP Client with a {@link ZBPServiceAdapter} to abstract the actual Api implementation.
     * @param serviceAdapter The adapter to communicate with.
     */
    public ZBPClient(ZBPServiceAdapter serviceAdapter) {
        this.serviceAdapter = serviceAdapter;
    }

    /**
     * Sends a message to the mailbox specified in the {@link CreateMessage} object.
     * @param createMessage The {@link CreateMessage} object that contains all information to send a message to the ZBP mailbox.
     * @return A {@link CreateMessageResponse} object that contains the UUID of the destination state and message.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public CreateMessageResponse sendMessage(CreateMessage createMessage) {
        // createMessage is dereferenced here, while building the error text, before wrapExceptions
        // runs. A null argument therefore throws NullPointerException rather than ZBPException.
        return wrapExceptions(
                () -> serviceAdapter.sendMessage(createMessage, Collections.emptyList(), null, null),
                "Could not send message to zbp mailbox " + createMessage.mailboxUuid()
        );
    }

    /**
     * Sends a message to the mailbox specified in the {@link CreateMessage} object with attachments.
     * @param createMessage The {@link CreateMessage} object that contains all information to send a message to the ZBP mailbox.
     * @param attachments A list of {@link ZBPApiAttachment}.
     * @return A {@link CreateMessageResponse} object that contains the UUID of the destination state and message.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public CreateMessageResponse sendMessageWithAttachments(CreateMessage createMessage, List<ZBPApiAttachment> attachments) {
        // The list is passed through as given; these overloads pass null for the author
        // certificate and token.
        return wrapExceptions(
                () -> serviceAdapter.sendMessage(createMessage, attachments, null, null),
                "Could not send message to zbp mailbox " + createMessage.mailboxUuid()
        );
    }

    /**
     * Sends a message to the mailbox specified in the {@link CreateMessage} object, using author certificate and token.
     * @param createMessage The {@link CreateMessage} object that contains all information to send a message to the ZBP mailbox.
     * @param authorCertificate A certificate of the author.
     * @param authorToken A JWT token of the author.
     * @return A {@link CreateMessageResponse} object that contains the UUID of the destination state and message.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public CreateMessageResponse sendMessage(CreateMessage createMessage, String authorCertificate, String authorToken) {
        // Same adapter call as the other send variants, with an empty attachment list and the
        // given author credentials.
        return wrapExceptions(
                () -> serviceAdapter.sendMessage(createMessage, Collections.emptyList(), authorCertificate, authorToken),
                "Could not send message to zbp mailbox " + createMessage.mailboxUuid()
        );
    }

    /**
     * Sends a message to the mailbox specified in the {@link CreateMessage} object with attachments, using author certificate and token.
     * @param createMessage The {@link CreateMessage} object that contains all information to send a message to the ZBP mailbox.
     * @param attachments A list of {@link ZBPApiAttachment}.
     * @param authorCertificate A certificate of the author.
     * @param authorToken A JWT token of the author.
     * @return A {@link CreateMessageResponse} object that contains the UUID of the destination state and message.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public CreateMessageResponse sendMessageWithAttachments(CreateMessage createMessage,
                                                            List<ZBPApiAttachment> attachments,
                                                            String authorCertificate,
                                                            String authorToken) {
        return wrapExceptions(
                () -> serviceAdapter.sendMessage(createMessage, attachments, authorCertificate, authorToken),
                "Could not send message to zbp mailbox " + createMessage.mailboxUuid()
        );
    }

    /**
     * Creates a new state for an existing application.
     * @param createState The {@link CreateState} object contains all information to send a message to the ZBP mailbox,
     *                    as NONE TYPE in order to initialize a state for id.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public void createState(CreateState createState) {
        // The void adapter call is adapted to a Supplier so it can share wrapExceptions; the
        // returned null is discarded.
        wrapExceptions(
                () -> {
                    serviceAdapter.createNewState(createState, null, null);
                    return null;
                },
                "Could not create state for application " + createState.applicationId()
        );
    }

    /**
     * Creates a new state for an existing application using author cert and token.
     * @param createState The {@link CreateState} object contains all information to send a message to the ZBP mailbox,
     *                    as NONE TYPE in order to initialize a state for id.
     * @param authorCertificate A certificate of the author.
     * @param authorToken A JWT token of the author.
     * @throws ZBPException If something goes wrong on the ZBP side a {@link ZBPException} is thrown.
     */
    public void createState(CreateState createState, String authorCertificate, String authorToken) {
        wrapExceptions(
                () -> {
                    serviceAdapter.createNewState(createState, authorCertificate, authorToken);
                    return null;
                },
                "Could not create state for application " + createState.applicationId()
        );
    }

    /**
     * Every exception, checked or unchecked, becomes a ZBPException. The caught message wins, and
     * errorMessage is used only when it has none. The cause is unwrapped one level, so for a
     * RestApiException wrapping an IOException the ZBPException's cause is the IOException, not
     * the RestApiException.
     */
    private <T> T wrapExceptions(Supplier<T> zbpRequest, String errorMessage) {
        try {
            return zbpRequest.get();
        } catch (Exception e) {
            throw new ZBPException(
                    Optional.ofNullable(e.getMessage()).orElse(errorMessage),
                    Optional.ofNullable(e.getCause()).orElse(e)
            );
        }
    }
}
