/*
 * The task a ResponseHandler builds its response Range from (ResponseHandler.createResponse).
 */
package u5;

public class ResultUpdateTask {
}
