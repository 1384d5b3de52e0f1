/*
 * Carries the category, execution path and service name of a parsed command. Its setters are
 * private, so values can be set only through the Builder returned by builder().
 */
package com.adobe.cfsetup.bean;

import com.adobe.cfsetup.constants.Category;

public class CommandInfo {
    private Category category;
    private String executionPath;
    private String service;

    public String getService() {
        return service;
    }

    private void setService(String service) {
        this.service = service;
    }

    public Category getCategory() {
        return category;
    }


    private void setCategory(Category category) {
        this.category = category;
    }

    public String getExecutionPath() {
        return executionPath;
    }


    private void setExecutionPath(String executionPath) {
        this.executionPath = executionPath;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Wraps a single CommandInfo created in its private constructor and changes it in place. build
     * returns that same object rather than a copy, so a setter called after build, or a second
     * build, affects the instance already handed out.
     */
    public static class Builder{
        CommandInfo commandInfo;
        private Builder(){
            commandInfo = new CommandInfo();
        }

        public Builder  executionPath(String executionPath){
            commandInfo.setExecutionPath(executionPath);
            return this;
        }

        public Builder  category(Category category){
            commandInfo.setCategory(category);
            return this;
        }

        public Builder  service(String service){
            commandInfo.setService(service);
            return this;
        }

        public CommandInfo build(){
            return commandInfo;
        }
    }
}
