/*
 * Holds one message with its nested messages and defines identity and ordering for it. Equality
 * and hashing use the id together with the nested messages list, while sorting uses the id alone.
 * Two static nested types carry avatar entries and user entries. The lists start empty, so callers
 * can add to them without a null check.
 */
package es.ellarix.gymup.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Message implements Comparable<Message> {

    /**
     * These are values meant for the type field, and this class never checks that type holds one
     * of them.
     */
    public static final String TYPE_SENT = "sent";
    public static final String TYPE_RECEIVED = "received";

    public String type;

    public Long id;
    public String title;
    public String subtitle;
    public String createDate;
    public String createHour;
    public String contentTitle;
    public String contentText;
    public String viewed;
    public String chainedText;
    public Long parentId;
    public String from;
    public Long userId;
    public Long forwardMessage;

    public String agoText;

    public boolean expanded;
    public String userFullname;
    public String userAvatar;

    public boolean original = false;

    public Long forwardId;
    public Boolean allUsers;

    public List<MessageAvatar> avatar = new ArrayList<>();
    public List<MessageUser> users = new ArrayList<>();
    public Boolean chainedMessage;
    public boolean firstMessage = true;
    /**
     * A new message counts as first and not original, with a count of zero and profile 0, until
     * these are set.
     */
    public Integer numberOfChainedMessages = 0;

   public List<Document> documents = new ArrayList<>();
   public List<Message> messages = new ArrayList<>();
   public Integer profile = 0;

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Message)) return false;
        Message m = ((Message) o);
        // Returns true only when the ids match and the nested messages lists are equal element by
        // element, which recurses into each nested Message. Two null ids count as equal. For
        // example, two messages with id 5 give false when one has an extra nested message.
        return Objects.equals(m.id, this.id) && Objects.equals(m.messages, this.messages);

    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. Changing messages after the object is
        // put in a hash set therefore changes its hash.
        return Objects.hash(id, messages);
    }

    @Override
    public int compareTo(Message message) {
        // Orders by ascending id only. Unboxing a null id on either side throws
        // NullPointerException. Two messages with the same id compare as 0 even when equals is
        // false.
        return Long.valueOf(id).compareTo(Long.valueOf(message.id));
    }

    public static class MessageAvatar {

        public String url;
        public Boolean forwarded;

    }

    public static class MessageUser {
        public String url;
        public String fullname;
        public Long userId;
        public String sentAt;
        public String viewed;
        public boolean forwarded;

    }
}
