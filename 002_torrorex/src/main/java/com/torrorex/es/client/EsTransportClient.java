package com.torrorex.es.client;

import com.google.gson.Gson;
import com.torrorex.es.EsStat;
import com.torrorex.es.RestFulResult;
import com.torrorex.platform.StringUtils;
import com.torrorex.spring.autoconfig.EsAutoConfiguration;

import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class EsTransportClient {

    public boolean isEnable() {
        if(EsAutoConfiguration.client!=null){
            return true;
        }
        return false;
    }

    public RestFulResult search(String path, String body) throws IOException{
        path = path.replace("/_search","");
        path = path.replace("?ignore_unavailable=true","");
        return this.search(new SearchRequest().indices(getIndicesByIndexStr(path)),body);
    }

    public RestFulResult search(String index,String type,String body) throws IOException{
        if(StringUtils.isNullOrEmpty(type)) return this.search(new SearchRequest().indices(getIndicesByIndexStr(index)),body);
        return this.search(new SearchRequest().indices(getIndicesByIndexStr(index)).types(type),body);
    }

    public RestFulResult search(SearchRequest request,String body) throws IOException {
        long beginTime=System.currentTimeMillis();
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        SearchModule searchModule = new SearchModule(Settings.EMPTY, false, Collections.emptyList());
        SearchResponse response = null;
        try(XContentParser parser = XContentFactory.xContent(XContentType.JSON).createParser(new NamedXContentRegistry(searchModule.getNamedXContents()), body)){
            searchSourceBuilder.parseXContent(new QueryParseContext(parser));
            SearchRequestBuilder searchRequestBuilder=new SearchRequestBuilder(EsAutoConfiguration.client, SearchAction.INSTANCE);
            response=searchRequestBuilder.setIndices(request.indices()).setTypes(request.types())
                    .setSource(searchSourceBuilder)
                    .setIndicesOptions(IndicesOptions.fromOptions(true, false,true,false))
                    .execute().actionGet();
        }catch (IOException ex){
            throw ex;
        }
        String responseBody = response.toString();
        RestFulResult result=new RestFulResult(new Gson());
        result.setSucceeded(true);
        result.setResponseCode(200);
        result.setJsonString(responseBody);
        //统计
        EsStat.record(beginTime, System.currentTimeMillis(), "", body.length()*2L, responseBody.length()*2L);
        return result;
    }

    private String[] getIndicesByIndexStr(String index){
        String[] indices = index.split(",");
        return  indices;
    }

}
