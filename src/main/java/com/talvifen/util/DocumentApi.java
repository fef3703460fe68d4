/*
 * Retrofit interface for the document endpoints, each a GET whose query parameters come straight
 * from the method arguments and whose reply arrives as an RxJava 1 Observable of the response
 * model.
 */
package com.talvifen.util;

import com.talvifen.document.model.DocDetailResponse;
import com.talvifen.document.model.CategoryResponse;
import com.talvifen.document.model.DocListResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * @Description: 文档相关API
 */
public interface DocumentApi {

    @GET("inter/getCategoryList")
    rx.Observable<CategoryResponse> getCategoryList(@Query("companyId") String companyId
            , @Query("firstId") String firstId, @Query("secondId") String secondId);

    /**
     * current and rowCount are sent as paging parameters alongside the three category ids.
     */
    @GET("inter/getDocList")
    rx.Observable<DocListResponse> getDocList(@Query("companyId") String companyId
            , @Query("firstId") String firstId, @Query("secondId") String secondId
            , @Query("thirdId") String thirdId, @Query("current") int current, @Query("rowCount") int rowCount);

    @GET("inter/getViewParamByDocId")
    rx.Observable<DocDetailResponse> getViewParamByDocId(@Query("documentId") String documentId, @Query("type") int type);

}
