/*
 * Uploads a jar and expects it to be listed and downloadable at the URL the upload returns. After
 * deletion the download and a second delete both answer 404.
 */
package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SparkResourcesTest {
  implicit val formats: Formats = DefaultFormats

  @Test
  def jarsAreUploadedListedDownloadedAndDeleted(): Unit = {
    val jar = "not really a jar".getBytes
    val upload = rest.upload("/spark/applications/resources", "word-count.jar", jar)
    assertEquals(201, upload.status)
    // The upload answers with the jar's download URL under /spark-applications, not the resources
    // path.
    assertEquals(rest.baseUrl + "/spark-applications/word-count.jar", upload.body)
    assertTrue(rest.get("/spark/applications/resources").json.extract[List[String]].contains("word-count.jar"))
    assertEquals("not really a jar", rest.get("/spark-applications/word-count.jar").body)
    assertEquals(204, rest.delete("/spark/applications/resources/word-count.jar").status)
    assertEquals(404, rest.get("/spark-applications/word-count.jar").status)
    assertEquals(404, rest.delete("/spark/applications/resources/word-count.jar").status)
  }
}
