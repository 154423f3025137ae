/*
 * Connects the opinion and poll features to MQTT. The static senders serialize request objects
 * with MessagePayloadCreator and pass them to MyMessageManager on fixed b/m/v1/opinion_* topics.
 * Each handle method takes a raw reply string and returns at once if MyUserManager reports
 * opinions disabled. Otherwise it reads the JSON object under "m" and decodes it with
 * MyMessageManager's shared Gson. Accepted data is written through the DbManager singleton and
 * announced through MessageBroadcaster. Exceptions thrown inside each try block are passed to
 * MyMessageManager.handleError with that handler's MessageType.
 */
package team.uplink.app.model.manager.messages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.opinion.AlreadyVoted;
import team.uplink.app.mqtt.objects.messages.opinion.AlreadyVotedMultipleChoice;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetMyOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionResultsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.GetSpecificOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionEavesdropperMessage;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionResultsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.OpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsMessage;
import team.uplink.app.mqtt.objects.messages.opinion.QueryOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.SpecificOpinionsResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VoteMessage;
import team.uplink.app.mqtt.objects.messages.opinion.VoteResponse;
import team.uplink.app.mqtt.objects.messages.opinion.VotesMessage;

public class OpinionsManager {

	/**
	 * Sends the timestamp of the last known message so the request can be bounded by it; the reply
	 * is processed by handleMyOpinions.
	 */
	public static void getMyOpinions(IMqttClient c, long lastMessageTimestamp) {
		MyMessageManager.send(c, "b/m/v1/opinion_mine",
				MessagePayloadCreator.getBytes(new GetMyOpinionsMessage(lastMessageTimestamp)), false, 2);
	}

	/**
	 * With no connection this sends nothing and broadcasts a NO_CONNECTION error tagged
	 * OPINION_VOTE, so listeners still get an answer. Otherwise a fresh id from DbManager is
	 * placed in the VoteMessage beside the topic and the single chosen option.
	 */
	public static void sendVote(IMqttClient c, String topic, int option) {
		if (!ConnectionDetector.isConnected()) {
			MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
			return;
		}

		long id = DbManager.getInstance().getNewMqttMessageId();
		MyMessageManager.send(c, "b/m/v1/opinion_vote",
				MessagePayloadCreator.getBytes(new VoteMessage(topic, option, id)), false, 2);
	}

	/**
	 * List form of sendVote for several options, sent as a VotesMessage on the same topic with the
	 * same connectivity check and id.
	 */
	public static void sendVote(IMqttClient c, String topic, List<Integer> options) {
		if (!ConnectionDetector.isConnected()) {
			MessageBroadcaster.broadcastError(StatusCode.NO_CONNECTION, MessageType.OPINION_VOTE);
			return;
		}

		long id = DbManager.getInstance().getNewMqttMessageId();
		MyMessageManager.send(c, "b/m/v1/opinion_vote",
				MessagePayloadCreator.getBytes(new VotesMessage(topic, options, id)), false, 2);
	}

	public static void getOpinions(IMqttClient c, long lastMessageTimestamp, List<String> topics) {
		MyMessageManager.send(c, "b/m/v1/opinion_get",
				MessagePayloadCreator.getBytes(new GetOpinionsMessage(lastMessageTimestamp, topics)), false,
				2);
	}

	/**
	 * This sender and getSpecificOpinions pass 1 as the last send argument, while the other
	 * senders pass 2.
	 */
	public static void getOpinionResults(IMqttClient c, List<String> topics) {
		MyMessageManager.send(c, "b/m/v1/opinion_results",
				MessagePayloadCreator.getBytes(new GetOpinionResultsMessage(topics)), false, 1);
	}

	/**
	 * The specific-opinions request always carries -1L as its second value.
	 */
	public static void getSpecificOpinions(IMqttClient c, List<String> topics) {
		MyMessageManager.send(c, "b/m/v1/opinion_specific",
				MessagePayloadCreator.getBytes(new GetSpecificOpinionsMessage(topics, -1L)), false, 1);
	}

	/**
	 * Unlike the other senders this is an instance method, so a caller needs an OpinionsManager
	 * object. It sends the timestamp, language and maxItems, and the reply is processed by
	 * handleQueryOpinions.
	 */
	public void queryOpinions(IMqttClient c, long timestamp, String language, int maxItems) {
		MyMessageManager.send(c, "b/m/v1/opinion_query",
				MessagePayloadCreator.getBytes(new QueryOpinionsMessage(timestamp, language, maxItems)), false,
				2);
	}

	/**
	 * The envelope is parsed before the try block, so a body that is not a JSON object is thrown
	 * to the caller instead of going to handleError. The same holds in every handler below.
	 */
	public static void handleMyOpinions(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			GetMyOpinionsResponse myOpinions = g.fromJson(content, GetMyOpinionsResponse.class);
			if (myOpinions == null || !MyMessageManager.isStatusCodeOk(myOpinions.getStatusCode(), myOpinions.getType())) {
				return;
			}

			// The response is stored first. The broadcast is then built from the database rows for
			// the same topics, not from the decoded response.
			DbManager.getInstance().insertOpinionsIf(myOpinions.getOpinions());
			List<String> topics = new ArrayList<>();
			for (BaseOpinionIf b : myOpinions.getOpinions()) {
				topics.add(b.getTopic());
			}
			MessageBroadcaster.broadcastMyOpinions(g.toJson(DbManager.getInstance().getOpinions(topics)));

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.MY_OPINIONS, e);
		}
	}

	/**
	 * Handles the reply to sendVote. The vote counts in getPollOptions are always broadcast
	 * together with the response id.
	 */
	public static void handleVote(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			VoteResponse voteResponse = g.fromJson(content, VoteResponse.class);
			if (voteResponse == null || !MyMessageManager.isStatusCodeOk(voteResponse.getStatusCode(), voteResponse.getType())) {
				return;
			}

			// Only replies with a negative id write the returned poll options into the database.
			// Replies with id zero or above are only broadcast.
			if (voteResponse.getId() < 0) {
				DbManager.getInstance().insertPollOptions(voteResponse.getTopic(), voteResponse.getPollOptions());
			}

			MessageBroadcaster.broadcastVote(voteResponse.getTopic(), g.toJson(voteResponse.getPollOptions()),
					voteResponse.getId());

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINION_VOTE, e);
		}
	}

	/**
	 * Stores the received opinions and any votes they carry, then broadcasts the stored rows for
	 * those topics in sorted order.
	 */
	public static void handleOpinions(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			OpinionsResponse opinionsResponse = g.fromJson(content, OpinionsResponse.class);
			if (opinionsResponse == null || !MyMessageManager.isStatusCodeOk(opinionsResponse.getStatusCode(), opinionsResponse.getType())) {
				return;
			}

			List<BaseOpinionIf> bois = opinionsResponse.getOpinions();
			DbManager.getInstance().insertOpinionsIf(bois);
			List<String> topics = new ArrayList<>();
			for (BaseOpinionIf b : bois) {
				// Votes are stored only when present. A multiple-choice vote list is skipped when
				// empty, and a single vote is skipped when negative. For example, a vote of -1 is
				// not stored, while a vote of 0 is stored as option 0.
				if (b.getPollType() == PollType.MULTIPLE_CHOICE) {
					if (((MultipleChoiceOpinionIf) b).getVote().size() > 0) {
						DbManager.getInstance().insertVotes(b.getTopic(), ((MultipleChoiceOpinionIf) b).getVote());
					}
				} else {
					if (((OpinionIf) b).getVote() >= 0) {
						DbManager.getInstance().insertVote(b.getTopic(), ((OpinionIf) b).getVote());
					}
				}
				topics.add(b.getTopic());
			}
			List<BaseOpinion> opinions = DbManager.getInstance().getOpinions(topics);
			// Sorting uses BaseOpinion's natural order, so the broadcast order follows that
			// comparison and not the order of the reply.
			Collections.sort(opinions);
			MessageBroadcaster.broadcastOpinions(g.toJson(opinions));

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINIONS, e);
		}
	}

	public static void handleOpinionResults(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			OpinionResultsResponse results = g.fromJson(content, OpinionResultsResponse.class);
			if (results == null || !MyMessageManager.isStatusCodeOk(results.getStatusCode(), results.getType())) {
				return;
			}

			// Stores the full results list in one call and broadcasts the same list as JSON.
			DbManager.getInstance().insertPollOptions(results.getResults());
			MessageBroadcaster.broadcastOpinionResults(g.toJson(results.getResults()));

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINION_RESULTS, e);
		}
	}

	/**
	 * Builds opinion objects straight from the reply without writing them to the database. The
	 * current time fills the timestamp slot and media is marked NOT_DOWNLOADED. Unlike
	 * handleQueryOpinions, this list is broadcast in reply order, unsorted.
	 */
	public static void handleSpecificOpinions(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			SpecificOpinionsResponse sResponse = g.fromJson(content, SpecificOpinionsResponse.class);
			if (sResponse == null || !MyMessageManager.isStatusCodeOk(sResponse.getStatusCode(), sResponse.getType())) {
				return;
			}

			List<BaseOpinionIf> bois = sResponse.getOpinions();
			List<BaseOpinion> lst = new ArrayList<>();
			for (BaseOpinionIf b : bois) {

				// The poll type selects both the model class and the cast of getVote.
				// MULTIPLE_CHOICE uses the vote list, and any other type uses the single vote.
				if (b.getPollType() == PollType.MULTIPLE_CHOICE) {
					lst.add(new MultipleChoiceOpinion(b.getTopic(), b.getTitle(), b.getText(), b.getPollType(),
							TagsHelper.getTags(b.getTags(), true), b.getMedia(), b.getPollOptions(), b.getCreator(),
							b.getCreatorName(), b.getPublishTimestamp(), b.getCommentsCount(), b.isPush(),
							b.isBoardActive(), System.currentTimeMillis(), ((MultipleChoiceOpinionIf) b).getVote(),
							MediaDownloadStatus.NOT_DOWNLOADED, b.isAnonymous()));

				} else {
					lst.add(new Opinion(b.getTopic(), b.getTitle(), b.getText(), b.getPollType(),
							TagsHelper.getTags(b.getTags(), true), b.getMedia(), b.getPollOptions(), b.getCreator(),
							b.getCreatorName(), b.getPublishTimestamp(), b.getCommentsCount(), b.isPush(),
							b.isBoardActive(), System.currentTimeMillis(), ((OpinionIf) b).getVote(),
							MediaDownloadStatus.NOT_DOWNLOADED, b.isAnonymous()));
				}
			}

			MessageBroadcaster.broadcastSpecificOpinions(g.toJson(lst));

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.SPECIFIC_OPINIONS, e);
		}
	}

	/**
	 * Converts each result to a model object the same way as handleSpecificOpinions, without
	 * storing it, and then sorts the list before broadcasting.
	 */
	public static void handleQueryOpinions(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			QueryOpinionsResponse qResponse = g.fromJson(content, QueryOpinionsResponse.class);
			if (qResponse == null || !MyMessageManager.isStatusCodeOk(qResponse.getStatusCode(), qResponse.getType())) {
				return;
			}

			List<BaseOpinionIf> bois = qResponse.getOpinions();
			List<BaseOpinion> lst = new ArrayList<>();
			for (BaseOpinionIf b : bois) {

				if (b.getPollType() == PollType.MULTIPLE_CHOICE) {
					lst.add(new MultipleChoiceOpinion(b.getTopic(), b.getTitle(), b.getText(), b.getPollType(),
							TagsHelper.getTags(b.getTags(), true), b.getMedia(), b.getPollOptions(), b.getCreator(),
							b.getCreatorName(), b.getPublishTimestamp(), b.getCommentsCount(), b.isPush(),
							b.isBoardActive(), System.currentTimeMillis(), ((MultipleChoiceOpinionIf) b).getVote(),
							MediaDownloadStatus.NOT_DOWNLOADED, b.isAnonymous()));

				} else {
					lst.add(new Opinion(b.getTopic(), b.getTitle(), b.getText(), b.getPollType(),
							TagsHelper.getTags(b.getTags(), true), b.getMedia(), b.getPollOptions(), b.getCreator(),
							b.getCreatorName(), b.getPublishTimestamp(), b.getCommentsCount(), b.isPush(),
							b.isBoardActive(), System.currentTimeMillis(), ((OpinionIf) b).getVote(),
							MediaDownloadStatus.NOT_DOWNLOADED, b.isAnonymous()));
				}
			}
			Collections.sort(lst);
			MessageBroadcaster.broadcastQueryOpinions(g.toJson(lst));

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.QUERY_OPINIONS, e);
		}
	}

	/**
	 * This handler has no status code check, so any non-null body is processed.
	 */
	public static void handleOpinionPublished(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			BaseOpinionIf b = g.fromJson(content, BaseOpinionIf.class);
			if (b == null) {
				return;
			}

			// The lookup must run before insertOpinionIf. After the insert the topic would always
			// be found, and the notification and broadcast would never fire.
			BaseOpinion old = DbManager.getInstance().getOpinionWithTopic(b.getTopic());

			DbManager.getInstance().insertOpinionIf(b);
			if (old == null) { // only if the opinion wasn't stored before
				// A new topic is counted as one notification and announced by topic only.
				NotificationsManager.getInstance().addNotification(1);
				MessageBroadcaster.broadcastOpinionPublished(b.getTopic());
			}

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINION, e);
		}
	}

	/**
	 * Updates only the comment count of an opinion that is already stored. A count for an unknown
	 * topic is dropped without any broadcast, and no status code is checked.
	 */
	public static void handleOpinionEavesdropper(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			OpinionEavesdropperMessage opinionEavesdropper = g.fromJson(content, OpinionEavesdropperMessage.class);
			if (opinionEavesdropper == null) {
				return;
			}

			BaseOpinion old = DbManager.getInstance().getOpinionWithTopic(opinionEavesdropper.getTopic());
			if (old != null) {
				// The stored object is changed in place and written back whole, so only
				// commentsCount differs from the stored row.
				old.setCommentsCount(opinionEavesdropper.getCount());
				DbManager.getInstance().insertOpinion(old);
				MessageBroadcaster.broadcastOpinionEavesdropper(opinionEavesdropper.getTopic(), opinionEavesdropper.getCount());
			}

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINION_EAVESDROPPER, e);
		}
	}

	/**
	 * The target class is chosen before decoding because single and multiple choice replies need
	 * different classes. A missing "p" field makes get return null and the call throws, which goes
	 * to handleError.
	 */
	public static void handleAlreadyVoted(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		Gson g = MyMessageManager.getInstance().getGson();
		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			JsonObject obj = content.getAsJsonObject();
			String topic = obj.get("p").getAsString();

			if (topic != null) {
				BaseOpinion o = DbManager.getInstance().getOpinionWithTopic(topic);
				// a poll that is not stored (e.g. inside a news item): the vote's shape tells its type
				boolean multipleChoice = o != null ? o.isMultipleChoice()
						: obj.get("v") != null && obj.get("v").isJsonArray();

				if (multipleChoice) {
					AlreadyVotedMultipleChoice alreadyVoted = g.fromJson(content, AlreadyVotedMultipleChoice.class);
					if (alreadyVoted == null || !MyMessageManager.isStatusCodeOk(alreadyVoted.getStatusCode(), alreadyVoted.getType())) {
						return;
					}
					// Here only non-negative ids are stored and broadcast, which is the reverse of
					// handleVote's negative-id condition.
					if (alreadyVoted.getId() >= 0) {
						DbManager.getInstance().insertVotes(alreadyVoted.getTopic(), alreadyVoted.getVotes());
						MessageBroadcaster.broadcastAlreadyVoted(alreadyVoted.getTopic(), alreadyVoted.getVotes());
					}
				} else {
					AlreadyVoted alreadyVoted = g.fromJson(content, AlreadyVoted.class);
					if (alreadyVoted == null || !MyMessageManager.isStatusCodeOk(alreadyVoted.getStatusCode(), alreadyVoted.getType())) {
						return;
					}
					if (alreadyVoted.getId() >= 0) {
						DbManager.getInstance().insertVote(alreadyVoted.getTopic(), alreadyVoted.getOption());
						MessageBroadcaster.broadcastAlreadyVoted(alreadyVoted.getTopic(), alreadyVoted.getOption());
					}
				}
			}

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.ALREADY_VOTED, e);
		}
	}

	/**
	 * Reads only the topic from the raw JSON, so neither Gson nor a status code check is used. The
	 * topic is removed from the database before listeners hear of the deletion.
	 */
	public static void handleOpinionDeleted(String message) {
		if (!MyUserManager.getInstance().areOpinionsEnabled()) {
			return;
		}

		JsonElement content = JsonParser.parseString(message).getAsJsonObject().get("m");

		try {
			JsonObject obj = content.getAsJsonObject();
			String topic = obj.get("p").getAsString();

			if (topic != null) {
				DbManager.getInstance().deleteOpinion(topic);
				MessageBroadcaster.broadcastOpinionDeleted(topic);
			}

		} catch (Exception e) {
			MyMessageManager.handleError(MessageType.OPINION_DELETE, e);
		}
	}
}
