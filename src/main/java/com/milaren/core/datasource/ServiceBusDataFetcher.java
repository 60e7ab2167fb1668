package com.milaren.core.datasource;

import com.milaren.servicebus.client.JobClient;
import com.milaren.servicebus.client.JobListener;
import com.milaren.servicebus.client.JobReply;
import com.milaren.servicebus.client.JobRequest;
import com.milaren.servicebus.client.JobStatus;
import com.milaren.servicebus.client.JobType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles remote job requests to the service bus. That is, it converts
 * an requested id from the client to a remote datasource 
 *
 */
public class ServiceBusDataFetcher implements JobListener {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.datasource.RemoteJobHandler");
	
	private final JobClient jobClient;
	
	/**
	 * The capacity is 1, so jobDone blocks in put while an earlier reply is still waiting to be
	 * taken.
	 */
	private ArrayBlockingQueue<JobReply> replyQueue = new ArrayBlockingQueue<JobReply>(1);

	public ServiceBusDataFetcher(JobClient jobClient) {
		this.jobClient = jobClient;
	}

	/**
	 * This method requests a datafetch job with the given parameters and returns the given result in a 
	 * {@link DataSource}. It returns {@link DataSource#NULL} if there was a problem reaching the server.
	 * It returns null if some other problem occurred.
	 * 
	 * @param datasourceId the ID for the returned datasource
	 * @param datafetchMethod the name of the datafetching method to run
	 * @param datasourceParameters parameters to pass to the datafetching method
	 * @return
	 */
	public DataSource datafetch(String datasourceId, String datafetchMethod, Map<String, String> datasourceParameters) {
		// A missing client counts as the server being unreachable, so this returns DataSource.NULL
		// rather than null.
		if (jobClient == null) {
			return DataSource.NULL; 
		}
		
		JobRequest request = jobClient.requestFor(JobType.DATAFETCH, datafetchMethod);
		// datasourceParameters must not be null, since this call is outside the try block. An
		// empty map adds no parameter at all.
		if (!datasourceParameters.isEmpty()) {
			request.set("datasourceParameters", datasourceParameters);
		}

		JobReply reply;
		try {
			logger.debug("Requesting remote job: {}", request);
			// This object is registered as the listener, so jobDone delivers the reply into
			// replyQueue. The job must be added before execute runs it.
			jobClient.addJob(request, this);
			jobClient.execute();
			
			reply = null;
		}
		catch (Throwable th) {
			logger.error("Unknown problem occured while creating ServiceBus request. Aborting.", th);
			// Any failure while submitting returns null, which the contract keeps distinct from
			// DataSource.NULL.
			return null;
		}
		
		//Blocks the current thread. 
		try {
			// The wait is jobClient.timeout() seconds; poll returns null when it expires, which is
			// handled below.
			reply = replyQueue.poll(jobClient.timeout(), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			logger.error("Got a timeout while waiting for remote reply", e);
			return DataSource.NULL;
		}
		
		logger.debug("Received remote reply: {}", reply);
		if (reply == null) {
			logger.error("No remote reply received within the timeout");
			return DataSource.NULL;
		}
		return convertReplyToDatasource(datasourceId, reply);
	}

	/**
	 * Converts the reply to a datasource with the given id. If reply reports an error, it returns {@link DataSource#NULL}.
	 * 
	 * @param datasourceId
	 * @param reply a non null reply from the service bus. If the reply is null, we will get an NPE
	 * @return
	 */
	private DataSource convertReplyToDatasource(String datasourceId, JobReply reply) {
		JobStatus status = reply.getStatus();
		if (status == JobStatus.ERROR) {
			@SuppressWarnings("unchecked")
			Map<String, ?> data = (Map<String, ?>) reply.get("data");
			String cause = (String) data.get("cause");
			logger.error("Remote job returned error: {}", cause);
			
			return DataSource.NULL;
		}
		else {
			@SuppressWarnings("unchecked")
			Map<String, ?> data = (Map<String, ?>) reply.get("data");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> datasource = (List<Map<String, Object>>) data.get("datasource");

			// An empty "datasource" list gives a datasource with no columns and no rows.
			return new RemoteDatasource(datasourceId, datasource);
		}
	}

	/**
	 * This method is called by the job client if there is some reply received. It stores the reply to the queue,
	 * to let the other thread know that the reply has arrived.
	 *
	 * @param reply
	 */
	@Override
	public void jobDone(JobReply reply) {
		try {
			replyQueue.put(reply);
		} catch (InterruptedException e) {
			// Ok, this should never happen, as the dequeue is done from the other thread. logging.
			logger.error("Could not store received message", e);
		}
	}
}
