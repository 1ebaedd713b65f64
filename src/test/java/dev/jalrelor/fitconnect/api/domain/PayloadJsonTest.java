/*
 * Round-trips domain payloads through the mapper from LimitsTest. Each case gives a value, its
 * expected JSON in single-quote form and whether it can be read back. Every value must write JSON
 * equal as a tree to the expected text. Readable cases are then parsed into the value's own class
 * and written again, and the result must also equal the original value, except for SentReply.
 */
package dev.jalrelor.fitconnect.api.domain;

import static dev.jalrelor.fitconnect.api.domain.LimitsTest.M;
import static dev.jalrelor.fitconnect.api.domain.LimitsTest.j;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.jalrelor.fitconnect.api.domain.model.event.authtags.AuthenticationTags;
import dev.jalrelor.fitconnect.api.domain.model.event.problems.Problem;
import dev.jalrelor.fitconnect.api.domain.model.metadata.AuthenticationInformation;
import dev.jalrelor.fitconnect.api.domain.model.metadata.data.MimeType;
import dev.jalrelor.fitconnect.api.domain.model.metadata.data.SubmissionSchema;
import dev.jalrelor.fitconnect.api.domain.model.metadata.payment.PaymentInformation;
import dev.jalrelor.fitconnect.api.domain.model.metadata.payment.PaymentMethod;
import dev.jalrelor.fitconnect.api.domain.model.metadata.payment.PaymentStatus;
import dev.jalrelor.fitconnect.api.domain.model.metadata.v1.MetadataV1;
import dev.jalrelor.fitconnect.api.domain.model.metadata.v2.Author;
import dev.jalrelor.fitconnect.api.domain.model.metadata.v2.DataSet;
import dev.jalrelor.fitconnect.api.domain.model.metadata.v2.MetadataV2;
import dev.jalrelor.fitconnect.api.domain.model.reply.*;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class PayloadJsonTest {

	/**
	 * Fixed UUIDs let the expected JSON embed their exact text.
	 */
	static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
	static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

	static Stream<Arguments> payloads() {
		// Reply and CreatedReply are filled through setters; unset fields must still be written,
		// as null, in their expected JSON.
		Reply reply = new Reply();
		reply.setReplyId(A);
		reply.setAttachments(List.of(B));
		reply.setEncryptedData("d");
		CreatedReply created = new CreatedReply();
		created.setCaseId(B);
		// Problem is built with two null fields; the expected JSON holds only type and title, so
		// those nulls must be omitted.
		Problem problem = new Problem("urn:p", "Title", null, null);
		// Wraps each UUID in single quotes, which j turns into JSON strings.
		String a = "'" + A + "'", b = "'" + B + "'";
		// The cases fix null handling per type. MetadataV2, SubmissionSchema, AcceptReply and
		// RejectReply drop null fields. AnnounceReply, CreatedReply, Reply and SubmitReply write
		// them as null. An empty PaymentInformation writes grossAmount as 0.0. AcceptReply,
		// RejectReply and AnnounceReply are checked only for writing.
		return Stream.of(
		  Arguments.of(new MetadataV1(List.of(new AuthenticationInformation("identificationReport", "1.0.0", "c"))),
			"{'authenticationInformation':[{'type':'identificationReport','version':'1.0.0','content':'c'}]}", true),
		  Arguments.of(new MetadataV1(), "{}", true),
		  Arguments.of(new MetadataV2(new Author("Ann"), List.of(new DataSet("one"), new DataSet("two"))),
			"{'author':{'name':'Ann'},'dataSets':[{'name':'one'},{'name':'two'}]}", true),
		  Arguments.of(new MetadataV2(null, List.of()), "{'dataSets':[]}", true),
		  Arguments.of(new SubmissionSchema(URI.create("urn:s"), MimeType.APPLICATION_XML),
			"{'schemaUri':'urn:s','mimeType':'application/xml'}", true),
		  Arguments.of(new SubmissionSchema(URI.create("urn:s"), null), "{'schemaUri':'urn:s'}", true),
		  Arguments.of(PaymentInformation.builder().transactionId("t").paymentMethod(PaymentMethod.PAYPAL)
			.status(PaymentStatus.BOOKED).grossAmount(9.5).build(),
			"{'transactionId':'t','paymentMethod':'PAYPAL','status':'BOOKED','grossAmount':9.5}", true),
		  Arguments.of(new PaymentInformation(), "{'grossAmount':0.0}", true),
		  Arguments.of(new AcceptReply(List.of(problem), new AuthenticationTags("m", "d", Map.of(A, "t"))),
			"{'problems':[{'type':'urn:p','title':'Title'}],'authenticationTags':{'metadata':'m','data':'d',"
			+ "'attachments':{" + a + ":'t'}}}", false),
		  Arguments.of(new AcceptReply(null, null), "{}", false),
		  Arguments.of(new RejectReply(null), "{}", false),
		  Arguments.of(new RejectReply(List.of(problem)), "{'problems':[{'type':'urn:p','title':'Title'}]}", false),
		  Arguments.of(new AnnounceReply(A, null), "{'caseId':" + a + ",'announcedAttachments':null}", false),
		  Arguments.of(created, "{'replyId':null,'caseId':" + b + "}", true),
		  Arguments.of(reply, "{'replyId':" + a + ",'caseId':null,'attachments':[" + b + "],"
			+ "'encryptedMetadata':null,'encryptedData':'d'}", true),
		  Arguments.of(new ReplyForPickup(A, B), "{'replyId':" + a + ",'caseId':" + b + "}", true),
		  Arguments.of(new SubmitReply("d", null), "{'encryptedData':'d','encryptedMetadata':null}", true),
		  Arguments.of(new SentReply(A, B, List.of(A)), "{'replyId':" + a + ",'caseId':" + b + ",'attachments':[" + a + "]}", true));
	}

	@ParameterizedTest
	@MethodSource("payloads")
	void writesByJsonNamesAndReadsBack(Object value, String json, boolean readable) {
		// The writing check runs for every case, readable or not.
		assertEquals(M.readTree(j(json)), M.readTree(M.writeValueAsString(value)));
		if (readable) {
			// Reads into the runtime class of the case value, so each record or bean is parsed as
			// its own type.
			Object back = M.readValue(j(json), value.getClass());
			assertEquals(M.readTree(j(json)), M.readTree(M.writeValueAsString(back)));
			// SentReply is checked only through its rewritten JSON, not by equals.
			if (!(back instanceof SentReply)) {
				assertEquals(value, back);
			}
		}
	}
}
