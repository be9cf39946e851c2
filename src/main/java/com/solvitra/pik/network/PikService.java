/*
 * Declares the app's REST calls as a Retrofit interface. Each annotation gives the HTTP verb and a
 * path relative to the endpoint, and the final Callback makes the call asynchronous, receiving the
 * JSON body converted to the named type or the error. @Path arguments fill the braces in the path
 * and @Query values become query parameters. @FormUrlEncoded methods send their @Field values as a
 * form body, and uploadEntry sends a multipart file. Callback<Void> marks calls whose response
 * body is not read.
 */
package com.solvitra.pik.network;

import com.solvitra.pik.obj.AuctionPrize;
import com.solvitra.pik.obj.Challenge;
import com.solvitra.pik.obj.ChallengeCreation;
import com.solvitra.pik.obj.Comment;
import com.solvitra.pik.obj.Entry;
import com.solvitra.pik.obj.ErrorResponse;
import com.solvitra.pik.obj.Prize;
import com.solvitra.pik.obj.Ranking;
import com.solvitra.pik.obj.User;
import com.solvitra.pik.obj.UserLogin;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface PikService {
    @GET("/challenge")
    void getTodayChallenge(Callback<Challenge> callback);

    @GET("/challenge/{challengeId}")
    void getChallengeById(@Path("challengeId") String challengeId,
                          Callback<Challenge> callback);

    /**
     * The challenge id is inserted into the path and page is sent as a query parameter. The
     * callback receives a list of entries.
     */
    @GET("/challenge/{challengeId}/entries")
    void getChallengeEntries(@Path("challengeId") String challengeId,
                             @Query("page") int page,
                             Callback<List<Entry>> callback);

    @GET("/challenge/previous")
    void getPreviousChallenges(@Query("page") int page,
                             Callback<List<Challenge>> callback);

    @GET("/challenge/auction_price")
    void getAuctionPrize(Callback<AuctionPrize> callback);

    @GET("/challenge/payment_success")
    void paymentSuccess(Callback<Void> callback);

    @GET("/challenge/payment_error")
    void paymentError(Callback<Void> callback);

    @POST("/entry/{entryId}/vote")
    void voteEntry(@Path("entryId") String entryId, Callback<Void> callback);

    @POST("/entry/{entryId}/report")
    void reportEntry(@Path("entryId") String entryId, Callback<Void> callback);

    /**
     * Unlike the other entry calls, the delete response is parsed as an ErrorResponse.
     */
    @DELETE("/entry/{entryId}")
    void deleteEntry(@Path("entryId") String entryId, Callback<ErrorResponse> callback);

    /**
     * The text goes in the form field comment, and the response is parsed as a Comment.
     */
    @FormUrlEncoded
    @POST("/entry/{entryId}/comment")
    void commentEntry(@Path("entryId") String entryId,
                      @Field("comment") String comment,
                      Callback<Comment> callback);

    /**
     * The photo is sent as the multipart part photo, with its content type taken from the
     * TypedFile.
     */
    @Multipart
    @POST("/challenge/entry")
    void uploadEntry(@Part("photo") TypedFile photo,
                     Callback<Void> callback);

    @POST("/user/logout")
    void logout(Callback<Void> callback);

    @GET("/user/{userId}")
    void getUserInfo(@Path("userId") String userId,
                     Callback<User> callback);

    @GET("/entry/{entryId}/comments")
    void getEntryComments(@Path("entryId") String entryId,
                          Callback<List<Comment>> callback);

    /**
     * The page is paged like the challenge lists, but the body is parsed into a single Ranking
     * object rather than a list.
     */
    @GET("/user/ranking")
    void getRanking(@Query("page") int page,
                          Callback<Ranking> callback);

    @GET("/user/ranking-prize")
    void getRankingPrize(Callback<Prize> callback);


    /**
     * The notifications token and platform are sent as form fields. The user token still travels
     * as a query parameter, added by the interceptor when one is stored.
     */
    @FormUrlEncoded
    @POST("/user/register-notifications-token")
    void registerNotificationsToken(@Field("notifications_token") String notificationsToken,
                                    @Field("platform") String platform,
                                    Callback<Void> callback);

    /**
     * The form field token here is separate from the query parameter token that the interceptor
     * adds whenever a user token is stored.
     */
    @FormUrlEncoded
    @POST("/user/fb-login")
    void fbLogin(@Field("token") String token,
                 @Field("email") String email,
                 @Field("notifications_token") String notificationsToken,
                 @Field("platform") String platform,
                 Callback<UserLogin> callback);

    @FormUrlEncoded
    @POST("/challenge")
    void createChallenge(@Field("description") String description,
                      Callback<ChallengeCreation> callback);
}
