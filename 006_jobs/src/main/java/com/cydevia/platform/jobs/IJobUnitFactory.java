package com.cydevia.platform.jobs;

/**
 * Job unit factory. Producer of entities with job logic
 */
public interface IJobUnitFactory {
  String getName();

  /**
   * Returns job descriptor of a job unit created by this factory. Job descriptor
   * may depend on the job unit instance, thus it is passed as the argument.
   *
   * @param jobUnit job instance
   * @return the job descriptor
   */
  IJobDescriptor getJobDescriptor(IJobUnit jobUnit);

  /**
   * @param jobType parameter can be ignored by a unit factory, but this can lead to
   *                resources waste, when factory can actually create more than one type
   *                of job.
   * @return instance of job to work with
   * @throws GenericJobException in case of job creation failing
   */
  IJobUnit createJobUnit(String jobType) throws GenericJobException;
}
