// Plain stand-in for the Baidu cloud-search SDK's DetailSearchResult, for the project's callers.
package com.baidu.mapapi.cloud;

public class DetailSearchResult {
}
