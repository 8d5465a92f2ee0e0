/*
 * Reads an EC2 instance comparison CSV from a fixed directory, turns each data row into an
 * Ec2InstanceInfo record, and writes four text files listing those instance types as quoted,
 * comma-terminated entries. getEc2InstanceInfos parses the rows, using unquote on each field. main
 * sorts the records and builds all four outputs in one pass. writeToFile then writes each output
 * separately.
 */
package com.company.product.hypervisors.aws.discovery.core.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Ec2InstanceInfoParser {

    public static void main(String[] args) throws IOException {
        String directory = "e:/";
        String ec2InstancesInfoFilePath = directory + "Amazon EC2 Instance Comparison.csv";
        String instanceTypeInformationFilePath = directory + "INSTANCE_TYPE_INFORMATION.txt";
        String instanceTypeListFilePath = directory + "INSTANCE_TYPES.txt";
        String vpcOnlyFilePath = directory + "VPC_ONLY_INSTANCE_TYPES.txt";
        String nvmeFilePath = directory + "NITRO_BASED_INSTANCE_TYPES.txt";
        // List of EC2 instances
        List<Ec2InstanceInfo> ec2InstanceInfos = getEc2InstanceInfos(ec2InstancesInfoFilePath);
        // Sorting once here, ignoring case, gives all four output files the same instance-type
        // order.
        ec2InstanceInfos.sort((o1, o2) -> o1.instanceType.compareToIgnoreCase(o2.instanceType));
        // Filtered instances
        StringBuilder instanceTypeInformation = new StringBuilder();
        StringBuilder instanceTypeListInformation = new StringBuilder();
        StringBuilder vpcOnlyInformation = new StringBuilder();
        StringBuilder nvmeInformation = new StringBuilder();
        // Every record adds a line to the first two builders, but only records flagged vpcOnly or
        // nvme add to the last two, so those files hold subsets of the full list.
        for (Ec2InstanceInfo ec2InstanceInfo : ec2InstanceInfos) {
            // Information
            instanceTypeInformation.append(
                    String.format("        \"%s\", map(\"cpu\", %d, \"memory\", %d, \"nic\", %d),\n",
                            ec2InstanceInfo.instanceType,
                            ec2InstanceInfo.cpu,
                            ec2InstanceInfo.memory,
                            ec2InstanceInfo.nic));
            // Instance names
            instanceTypeListInformation.append(
                    String.format("            \"%s\",\n",
                            ec2InstanceInfo.instanceType));
            // VPC only information
            if (ec2InstanceInfo.vpcOnly) {
                vpcOnlyInformation.append(
                        String.format("            \"%s\",\n",
                                ec2InstanceInfo.instanceType));
            }
            // NVME based information
            if (ec2InstanceInfo.nvme) {
                nvmeInformation.append(
                        String.format("            \"%s\",\n",
                                ec2InstanceInfo.instanceType));
            }
        }
        // Each call truncates and rewrites its file, so a builder with no entries still produces
        // an empty file.
        writeToFile(instanceTypeInformationFilePath, instanceTypeInformation);
        writeToFile(instanceTypeListFilePath, instanceTypeListInformation);
        writeToFile(vpcOnlyFilePath, vpcOnlyInformation);
        writeToFile(nvmeFilePath, nvmeInformation);
        System.out.println("DONE!");
    }

    /**
     * The first line is skipped as a header, and every later line must have at least nine
     * comma-separated fields; otherwise indexing parts throws and the whole run stops.
     */
    private static List<Ec2InstanceInfo> getEc2InstanceInfos(String ec2InstancesInfoFilePath) throws IOException {
        List<Ec2InstanceInfo> ec2InstanceInfos = new ArrayList<>();
        String line = null;
        try (FileReader fr = new FileReader(ec2InstancesInfoFilePath);
             BufferedReader br = new BufferedReader(fr)) {
            // Ignore the header text
            br.readLine();
            // A null from readLine marks the end of the file; blank lines are not skipped.
            while ((Objects.nonNull(line = br.readLine()))) {
                String[] parts = line.split(",");
                String instanceApiType = unquote(parts[1]);
                // Only the first space-separated token of the memory cell is used, scaled by 1024
                // and truncated; for example, a cell starting "0.5 " gives 0.5 * 1024 = 512.
                long memory = Double.valueOf(1024 * Double.parseDouble(unquote(parts[2]).split(" ")[0])).longValue();
                // The first token must be a whole number, or a NumberFormatException ends the
                // parse.
                int cpu = Integer.parseInt(unquote(parts[3]).split(" ")[0]);
                // The NVMe flag is set when "Yes" appears anywhere in the cell, while vpcOnly
                // below needs the whole cell to equal "Yes" in any case.
                boolean nvme = unquote(parts[6]).contains("Yes");
                String nicStr = unquote(parts[7]);
                // A cell reading exactly "N/A" is stored as 16 instead of being parsed.
                int nic = (nicStr.equals("N/A")) ? 16 : Integer.parseInt(nicStr);
                boolean vpcOnly = unquote(parts[8]).equalsIgnoreCase("Yes");
                Ec2InstanceInfo ec2InstanceInfo = new Ec2InstanceInfo(instanceApiType, memory, cpu, nvme, nic, vpcOnly);
                ec2InstanceInfos.add(ec2InstanceInfo);
            }
        }
        return ec2InstanceInfos;
    }

    /**
     * An input of exactly two quote characters returns an empty string. Any other input of length
     * two or less is returned unchanged. Otherwise one surrounding pair of quotes is removed, so
     * "\"m5.large\"" becomes "m5.large".
     */
    private static String unquote(String input) {
        if ("\"\"".equals(input)) {
            return "";
        }
        if (input.length() <= 2) {
            return input;
        }
        if (input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
            input = input.substring(1, input.length() - 1);
        }
        return input;
    }

    /**
     * The builder's full content is encoded as UTF-8; try-with-resources flushes and closes the
     * writer even if write throws.
     */
    private static void writeToFile(String instanceTypeInformationFilePath, StringBuilder instanceTypeInformation) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(instanceTypeInformationFilePath), StandardCharsets.UTF_8))) {
            writer.write(instanceTypeInformation.toString());
        }
    }

    /**
     * A plain holder whose package-private fields are read directly by main; nothing changes them
     * after construction.
     */
    private static class Ec2InstanceInfo {
        String instanceType;
        long memory;
        int cpu;
        boolean nvme;
        int nic;
        boolean vpcOnly;

        Ec2InstanceInfo(String instanceType, long memory, int cpu, boolean nvme, int nic, boolean vpcOnly) {
            this.instanceType = instanceType;
            this.memory = memory;
            this.cpu = cpu;
            this.nvme = nvme;
            this.nic = nic;
            this.vpcOnly = vpcOnly;
        }
    }
}
