// Plain stand-in for the Baidu cloud-search SDK's CloudRgcResult, for the project's callers.
package com.baidu.mapapi.cloud;

public class CloudRgcResult {
}
