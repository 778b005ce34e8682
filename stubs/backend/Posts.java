// Part of the backend stand-in (see Backend): the posts and likes of users (fcgi/qzpost/*), who is
// live (fcgi/qzroom/getlivestatus) and each user's black list (fcgi/sns/*blacklist), in memory.
package backend;

import bellenor.FcgiQzPost;
import bellenor.FcgiSns;
import bellenor.MineServices;
import bellenor.QzUserComm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Posts {

    static class Post {
        final long id;
        final long author;
        final String text;
        final List<String> images;
        final long created = System.currentTimeMillis();
        /** Liker uid to the time of the like, in the order they came. */
        final Map<Long, Long> likes = new LinkedHashMap<>();

        Post(long id, long author, String text, List<String> images) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.images = images;
        }
    }

    private final Users users;
    private final Rooms rooms;
    /** Newest last. */
    private final List<Post> posts = new ArrayList<>();
    private final Map<Long, Long> likesSeen = new HashMap<>();
    private final Map<Long, Long> feedSeen = new HashMap<>();
    private final Map<Long, Set<Long>> blackLists = new HashMap<>();
    private long nextId = 1;

    Posts(Users users, Rooms rooms) {
        this.users = users;
        this.rooms = rooms;
    }

    /** Publishes a post of uid, as the app does; returns its id. For tests and the start command. */
    public synchronized String publish(long uid, String text, List<String> images) {
        Post post = new Post(nextId++, uid, text, new ArrayList<>(images));
        posts.add(post);
        return String.valueOf(post.id);
    }

    synchronized MineServices.PublishPostRsp publishPost(MineServices.PublishPostReq req) throws Backend.Refused {
        if (users.account(req.getUID()) == null) {
            throw new Backend.Refused(2, "no such user");
        }
        if (req.getText().trim().isEmpty() && req.getImageUrlsCount() == 0) {
            throw new Backend.Refused(4, "empty post");
        }
        return MineServices.PublishPostRsp.newBuilder().setID(publish(req.getUID(), req.getText(), req.getImageUrlsList())).build();
    }

    /** Newest first; LastID > 0 continues after that post, else Offset skips that many. */
    synchronized MineServices.GetPostListRsp postList(MineServices.GetPostListReq req) {
        List<Post> own = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (posts.get(i).author == req.getToUID()) {
                own.add(posts.get(i));
            }
        }
        int start = 0;
        if (req.getLastID() > 0) {
            while (start < own.size() && own.get(start).id >= req.getLastID()) {
                start++;
            }
        } else {
            start = Math.min(req.getOffset(), own.size());
        }
        MineServices.GetPostListRsp.Builder rsp = MineServices.GetPostListRsp.newBuilder().setTotalCount(own.size());
        for (int i = start; i < own.size() && i < start + req.getCount(); i++) {
            rsp.addPostList(full(own.get(i)));
        }
        return rsp.build();
    }

    synchronized MineServices.LikePostRsp likePost(MineServices.LikePostReq req) throws Backend.Refused {
        Post post = find(req.getPostID());
        if (req.getOp() == 1) {
            post.likes.putIfAbsent(req.getUID(), System.currentTimeMillis());
        } else if (req.getOp() == 2) {
            post.likes.remove(req.getUID());
        } else {
            throw new Backend.Refused(5, "bad op");
        }
        return MineServices.LikePostRsp.getDefaultInstance();
    }

    synchronized MineServices.DeletePostRsp deletePost(MineServices.DeletePostReq req) throws Backend.Refused {
        Post post = find(req.getPostID());
        if (post.author != req.getUID()) {
            throw new Backend.Refused(3, "not your post");
        }
        posts.remove(post);
        return MineServices.DeletePostRsp.getDefaultInstance();
    }

    synchronized MineServices.GetPostStatRsp postStat(MineServices.GetPostStatReq req) throws Backend.Refused {
        Post post = find(req.getPostID());
        return MineServices.GetPostStatRsp.newBuilder().setStat(FcgiQzPost.QzPostStatItem.newBuilder()
                .setPostsLikeCnt(post.likes.size()).setCheckLike(post.likes.containsKey(req.getUID()))).build();
    }

    /** The posts of the users UID follows, newest first; the first page marks them seen. */
    synchronized MineServices.GetFollowFeedRsp followFeed(MineServices.GetFollowFeedReq req) {
        List<Post> feed = feedOf(req.getUID());
        if (req.getOffset() == 0) {
            feedSeen.put(req.getUID(), System.currentTimeMillis());
        }
        MineServices.GetFollowFeedRsp.Builder rsp = MineServices.GetFollowFeedRsp.newBuilder();
        for (int i = req.getOffset(); i < feed.size() && i < req.getOffset() + req.getCount(); i++) {
            rsp.addPostList(full(feed.get(i)));
        }
        return rsp.build();
    }

    /** The likes on UID's posts, newest first; the first page marks them seen. */
    synchronized MineServices.GetLikeListRsp likeList(MineServices.GetLikeListReq req) {
        List<MineServices.LikeItem> likes = likesOf(req.getUID(), 0);
        if (req.getOffset() == 0) {
            likesSeen.put(req.getUID(), System.currentTimeMillis());
        }
        MineServices.GetLikeListRsp.Builder rsp = MineServices.GetLikeListRsp.newBuilder();
        for (int i = req.getOffset(); i < likes.size() && i < req.getOffset() + req.getCount(); i++) {
            rsp.addLikeList(likes.get(i));
        }
        return rsp.build();
    }

    synchronized MineServices.GetUnreadRsp unread(MineServices.GetUnreadReq req) {
        int feedCount = 0;
        long seen = feedSeen.getOrDefault(req.getUID(), 0L);
        for (Post post : feedOf(req.getUID())) {
            if (post.created > seen) {
                feedCount++;
            }
        }
        return MineServices.GetUnreadRsp.newBuilder().setPostCnt(feedCount)
                .setLikeCnt(likesOf(req.getUID(), likesSeen.getOrDefault(req.getUID(), 0L)).size()).build();
    }

    MineServices.GetLiveStatusRsp liveStatus(MineServices.GetLiveStatusReq req) {
        MineServices.GetLiveStatusRsp.Builder rsp = MineServices.GetLiveStatusRsp.newBuilder();
        for (long uid : req.getUIDListList()) {
            long[] live = rooms.liveOf(uid);
            rsp.addStatusList(MineServices.LiveStatusItem.newBuilder().setUID(uid).setStatus((int) live[0]).setRoomID(live[1]));
        }
        return rsp.build();
    }

    synchronized MineServices.BlackListRsp getBlackList(MineServices.BlackListReq req) {
        return blackList(req.getUID());
    }

    synchronized MineServices.BlackListRsp addBlackList(MineServices.BlackListReq req) throws Backend.Refused {
        for (long uid : req.getUIDListList()) {
            if (uid == req.getUID() || users.account(uid) == null) {
                throw new Backend.Refused(2, "no such user");
            }
        }
        blackLists.computeIfAbsent(req.getUID(), k -> new LinkedHashSet<>()).addAll(req.getUIDListList());
        return blackList(req.getUID());
    }

    synchronized MineServices.BlackListRsp removeBlackList(MineServices.BlackListReq req) {
        blackLists.getOrDefault(req.getUID(), new LinkedHashSet<>()).removeAll(req.getUIDListList());
        return blackList(req.getUID());
    }

    private MineServices.BlackListRsp blackList(long uid) {
        return MineServices.BlackListRsp.newBuilder().addAllUIDList(blackLists.getOrDefault(uid, new LinkedHashSet<>())).build();
    }

    private List<Post> feedOf(long uid) {
        List<Post> feed = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            FcgiSns.RelationType relation = users.relation(uid, posts.get(i).author);
            if (relation == FcgiSns.RelationType.RFollow || relation == FcgiSns.RelationType.RFriend) {
                feed.add(posts.get(i));
            }
        }
        return feed;
    }

    private List<MineServices.LikeItem> likesOf(long uid, long after) {
        List<MineServices.LikeItem> likes = new ArrayList<>();
        for (Post post : posts) {
            if (post.author != uid) {
                continue;
            }
            for (Map.Entry<Long, Long> like : post.likes.entrySet()) {
                if (like.getValue() > after && like.getKey() != uid) {
                    likes.add(MineServices.LikeItem.newBuilder().setLiker(author(like.getKey()))
                            .setPost(full(post)).setLikeTime(like.getValue()).build());
                }
            }
        }
        likes.sort((a, b) -> Long.compare(b.getLikeTime(), a.getLikeTime()));
        return likes;
    }

    private Post find(String postId) throws Backend.Refused {
        for (Post post : posts) {
            if (String.valueOf(post.id).equals(postId)) {
                return post;
            }
        }
        throw new Backend.Refused(6, "no such post");
    }

    private FcgiQzPost.QzPostFullInfo full(Post post) {
        FcgiQzPost.QzPostFullInfo.Builder info = FcgiQzPost.QzPostFullInfo.newBuilder()
                .setID(String.valueOf(post.id)).setAuthor(author(post.author)).setText(post.text)
                .setCreateTime(post.created).setLikeCnt(post.likes.size());
        for (String url : post.images) {
            info.addImageList(FcgiQzPost.QzPostImageInfo.newBuilder().setUrl(url));
        }
        return info.build();
    }

    private FcgiQzPost.QzFeedUserInfo author(long uid) {
        QzUserComm.QZUserInfo card = users.card(uid);
        return FcgiQzPost.QzFeedUserInfo.newBuilder().setUserID(uid).setNickName(card.getNickName())
                .setIconUrl(card.getIconUrl()).setBirthDate(card.getBirthDate()).setProvince(card.getProvince())
                .setCity(card.getCity()).setGender(card.getGender()).build();
    }
}
