package com.elranix.glam.dao;

public class DaoShared 
{
    /**
     * Result of a save. The no-argument constructor means success with a null Fault. Passing a
     * fault always means failure, even when the fault is null.
     */
    public static class SaveResult<T> 
    {
        /// <summary>
        /// Gets or sets a value indicating whether the save succeeded.
        /// </summary>
        /// <value>
        ///   <c>true</c> if the save succeeded; otherwise, <c>false</c>.
        /// </value>
        public boolean Success;
        /// <summary>
        /// Gets or sets the fault details.
        /// </summary>
        /// <value>
        /// The fault details.
        /// </value>
        public T Fault;

        /// <summary>
        /// Initializes a successful result.
        /// </summary>
        public SaveResult() 
        {
            this.Success = true;
        }

        /// <summary>
        /// Initializes a failed result.
        /// </summary>
        /// <param name="fault">The fault details.</param>
        public SaveResult(T fault)
        {
            this.Success = false;
           this.Fault = fault;
        }
    }
}
