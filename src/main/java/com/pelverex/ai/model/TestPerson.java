/*
 * Holds a test subject's identity, gender, age, height, weight, face photo path and a creation
 * value. describe renders these as one readable label, skipping any that are unknown.
 */
package com.pelverex.ai.model;

public class TestPerson {
    private int age;
    /**
     * No unit is defined here. The value is stored exactly as the constructor receives it.
     */
    private long createdAt;
    private String facePhotoPath;
    private String gender;
    private double height;
    private String id;
    private String name;
    private double weight;

    /**
     * Leaves every field null or 0, so describe on such an instance returns "".
     */
    public TestPerson() {
    }

    /**
     * Does not take a face photo path. That path is set only through setFacePhotoPath.
     */
    public TestPerson(String id, String name, long createdAt, String gender, int age, double height, double weight) {
        this.id = id;
        this.name = name;
        this.createdAt = createdAt;
        this.gender = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
    }

    public final int getAge() {
        return age;
    }

    public final long getCreatedAt() {
        return createdAt;
    }

    // Name followed by the known gender, age, height and weight in parentheses.
    public final String describe() {
        // A null name is rendered as "" and the parenthesized part may still follow. For example,
        // gender "F" alone gives " (F)".
        StringBuilder sb = new StringBuilder(name == null ? "" : name);
        String genderValue = gender;
        boolean hasGender = genderValue != null && !genderValue.isEmpty();
        // Zero or negative numbers count as unknown and are left out of the label.
        boolean hasAge = age > 0;
        boolean hasHeight = height > 0.0d;
        boolean hasWeight = weight > 0.0d;
        // When nothing is known, no parentheses are added and only the name is returned.
        if (hasGender || hasAge || hasHeight || hasWeight) {
            sb.append(" (");
            if (hasGender) {
                sb.append(gender);
            }
            if (hasGender && hasAge) {
                sb.append(", ");
            }
            if (hasAge) {
                sb.append(age);
                sb.append("岁");
            }
            // Adds a separator only when something has already been written and a body measure
            // follows. For example, name "Li", gender "F", age 30, height 165.0 and weight 0 give
            // "Li (F, 30岁, 165cm)".
            if ((hasGender || hasAge) && (hasHeight || hasWeight)) {
                sb.append(", ");
            }
            if (hasHeight) {
                double heightValue = height;
                // Whole values drop the decimal part, so 165.0 prints as "165" while 165.5 prints
                // as "165.5".
                if (heightValue == Math.floor(heightValue)) {
                    sb.append((int) height);
                } else {
                    sb.append(height);
                }
                sb.append("cm");
            }
            if (hasHeight && hasWeight) {
                sb.append(", ");
            }
            if (hasWeight) {
                double weightValue = weight;
                if (weightValue == Math.floor(weightValue)) {
                    sb.append((int) weight);
                } else {
                    sb.append(weight);
                }
                sb.append("kg");
            }
            sb.append(")");
        }
        return sb.toString();
    }

    public final String getFacePhotoPath() {
        return facePhotoPath;
    }

    public final String getGender() {
        return gender;
    }

    public final double getHeight() {
        return height;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final double getWeight() {
        return weight;
    }

    public final void setAge(int value) {
        age = value;
    }

    public final void setFacePhotoPath(String value) {
        facePhotoPath = value;
    }

    public final void setGender(String value) {
        gender = value;
    }

    public final void setHeight(double value) {
        height = value;
    }

    public final void setName(String value) {
        name = value;
    }

    public final void setWeight(double value) {
        weight = value;
    }
}
